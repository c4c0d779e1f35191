/*
 * Confirms the feature4 dialog. When the text field is not empty and the network is up, it posts a
 * permission update carrying the chosen switch state and closes the dialog. With an empty field or
 * no network, the tap does nothing and the dialog stays open.
 */
package net.torrevex.partner.assam.activities.list;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class ConfirmInputListener implements View.OnClickListener {
    final GroupProfileActivity activity;
    final TextView phone;
    final boolean checked;
    final Dialog dialog;

    ConfirmInputListener(GroupProfileActivity groupProfileActivity, TextView textView, boolean checked, Dialog dialog) {
        this.activity = groupProfileActivity;
        this.phone = textView;
        this.checked = checked;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        if (!this.phone.getText().toString().equals("") && CashewnutApplication.isNetworkConnected()) {
            GroupProfileActivity groupProfileActivity = this.activity;
            boolean checked = this.checked;
            if (CashewnutApplication.isNetworkConnected()) {
                // runOnUiThread runs the task at once when called on the UI thread, so the store
                // lookup and send happen inside this click.
                groupProfileActivity.runOnUiThread(new SendPermissionUpdateTask(groupProfileActivity, checked));
            } else {
                CashewnutApplication.showShortToast(groupProfileActivity.getApplicationContext(), groupProfileActivity.getString(R.string.sender_network_unavailable));
            }
            // Dismissal sits inside the outer check, so the dialog closes only after the update
            // was posted.
            this.dialog.dismiss();
        }
    }
}
