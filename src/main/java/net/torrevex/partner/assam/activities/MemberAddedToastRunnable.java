/*
 * Shows a short toast with the member-added-successfully string on the group-create activity's
 * application context. It is a Runnable so it can be posted to the UI thread.
 */
package net.torrevex.partner.assam.activities;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class MemberAddedToastRunnable implements Runnable {

    final GroupCreateActivity activity;

    MemberAddedToastRunnable(GroupCreateActivity a) { activity = a; }

    @Override
    public final void run() {
        CashewnutApplication.showShortToast(activity.getApplicationContext(),activity.getString(R.string.member_added_successfully));
    }

}
