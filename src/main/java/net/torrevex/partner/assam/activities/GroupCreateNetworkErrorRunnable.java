/*
 * Shows a short toast with the sender-network-unavailable string, using the group-create
 * activity's application context. As a Runnable, it can be posted to run on the UI thread.
 */
package net.torrevex.partner.assam.activities;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class GroupCreateNetworkErrorRunnable implements Runnable {

    final GroupCreateActivity activity;

    GroupCreateNetworkErrorRunnable(GroupCreateActivity a) { activity = a; }

    @Override
    public final void run() {
        CashewnutApplication.showShortToast(activity.getApplicationContext(),activity.getString(R.string.sender_network_unavailable));
    }

}
