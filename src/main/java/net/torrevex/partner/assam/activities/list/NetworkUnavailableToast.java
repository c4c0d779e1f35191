/*
 * Runnable that shows the short network-unavailable toast, using the group profile activity's
 * application context and string resource.
 */
package net.torrevex.partner.assam.activities.list;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class NetworkUnavailableToast implements Runnable {
    final GroupProfileActivity activity;

    NetworkUnavailableToast(GroupProfileActivity ctx) {
        this.activity = ctx;
    }

    @Override
    public final void run() {
        CashewnutApplication.showShortToast(this.activity.getApplicationContext(), this.activity.getString(R.string.sender_network_unavailable));
    }
}
