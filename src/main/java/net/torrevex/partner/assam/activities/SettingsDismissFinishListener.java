/*
 * Dismisses the dialog, then finishes the settings activity reached through the subscription
 * refresh task that created this listener.
 */
package net.torrevex.partner.assam.activities;

import android.content.DialogInterface;

final class SettingsDismissFinishListener implements DialogInterface.OnClickListener {

    final MainSettingsActivity.SubscriptionRefreshTask owner;

    SettingsDismissFinishListener(MainSettingsActivity.SubscriptionRefreshTask o) {
        owner = o;
    }

    @Override
    public final void onClick(DialogInterface dialog,int which) {
        dialog.dismiss();
        owner.settingsActivity.finish();
    }

}
