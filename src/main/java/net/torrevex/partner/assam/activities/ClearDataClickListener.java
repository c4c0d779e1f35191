/*
 * Runs when a dialog button is pressed. With a network connection it hands off to
 * MainSettingsActivity.postSettingsUiTask; otherwise it shows a network-unavailable toast.
 */
package net.torrevex.partner.assam.activities;

import android.content.DialogInterface;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class ClearDataClickListener implements DialogInterface.OnClickListener {
    final MainSettingsActivity activity;
    ClearDataClickListener(MainSettingsActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is not checked, so every button this listener is attached to behaves
        // the same.
        if (CashewnutApplication.isNetworkConnected()) {
            MainSettingsActivity.postSettingsUiTask(activity);
        } else {
            CashewnutApplication.showShortToast(
                    activity.getApplicationContext(),
                    activity.getString(R.string.sender_network_unavailable));
        }
    }
}
