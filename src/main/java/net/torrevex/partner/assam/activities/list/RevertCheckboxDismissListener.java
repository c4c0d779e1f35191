/*
 * Cancels the feature4 dialog. It sets the switch back to the opposite of the state the dialog was
 * opened with, then closes the dialog, so no update is sent from here.
 */
package net.torrevex.partner.assam.activities.list;

import android.app.Dialog;
import android.view.View;

final class RevertCheckboxDismissListener implements View.OnClickListener {
    final GroupProfileActivity activity;
    final boolean checked;
    final Dialog dialog;

    RevertCheckboxDismissListener(GroupProfileActivity groupProfileActivity, boolean checked, Dialog dialog) {
        this.activity = groupProfileActivity;
        this.checked = checked;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.activity.feature4Switch.setChecked(!this.checked);
        this.dialog.dismiss();
    }
}
