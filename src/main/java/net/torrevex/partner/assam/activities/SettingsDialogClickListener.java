/*
 * Any click on the dialog it is attached to calls the settings activity's logoutOnUiThread,
 * without checking which button was pressed.
 */
package net.torrevex.partner.assam.activities;

import android.content.DialogInterface;

final class SettingsDialogClickListener implements DialogInterface.OnClickListener {

    final MainSettingsActivity activity;

    SettingsDialogClickListener(MainSettingsActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(DialogInterface dialog,int which) {
        activity.logoutOnUiThread();
    }

}
