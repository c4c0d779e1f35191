/*
 * On click, clears the stored user session, cancels notifications, opens the launcher activity and
 * finishes the tabs activity. The which argument is not checked, so any button wired to this
 * listener logs out.
 */
package net.torrevex.partner.assam.activities;

import android.content.DialogInterface;
import android.content.Intent;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.LauncherActivity;

final class LogoutClickListener implements DialogInterface.OnClickListener {

    final MainTabsActivity tabsActivity;

    LogoutClickListener(MainTabsActivity a) {
        tabsActivity = a;
    }

    @Override
    public final void onClick(DialogInterface dialog,int which) {
        MainTabsActivity.clearUserSession();
        MainTabsActivity t = tabsActivity;
        CashewnutApplication.cancelNotifications();
        t.startActivity(new Intent(t,LauncherActivity.class));
        t.finish();
    }

}
