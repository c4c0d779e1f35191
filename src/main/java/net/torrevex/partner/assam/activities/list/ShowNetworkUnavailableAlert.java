/*
 * Shows the short network-unavailable toast, using the activity's application context for the
 * toast and the activity itself only to look up the string.
 */
package net.torrevex.partner.assam.activities.list;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class ShowNetworkUnavailableAlert implements Runnable {
    final GroupProfileActivity activity;

    ShowNetworkUnavailableAlert(GroupProfileActivity groupProfileActivity) {
        this.activity = groupProfileActivity;
    }

    @Override
    public final void run() {
        CashewnutApplication.showShortToast(this.activity.getApplicationContext(),this.activity.getString(R.string.sender_network_unavailable));
    }
}
