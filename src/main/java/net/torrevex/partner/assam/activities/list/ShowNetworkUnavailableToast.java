/*
 * Shows the short network-unavailable toast, resolving the message from the activity's resources
 * and displaying it with the application context.
 */
package net.torrevex.partner.assam.activities.list;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class ShowNetworkUnavailableToast implements Runnable {
    final GroupProfileActivity activity;

    ShowNetworkUnavailableToast(GroupProfileActivity groupProfileActivity) {
        this.activity = groupProfileActivity;
    }

    @Override
    public final void run() {
      CashewnutApplication.showShortToast(this.activity.getApplicationContext(),this.activity.getString(R.string.sender_network_unavailable));
    }
}
