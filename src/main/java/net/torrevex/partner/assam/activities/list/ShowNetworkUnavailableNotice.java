/*
 * Shows the short network-unavailable toast through the application helper, with the activity's
 * application context and its localized message string.
 */
package net.torrevex.partner.assam.activities.list;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class ShowNetworkUnavailableNotice implements Runnable {
    final GroupProfileActivity activity;

    ShowNetworkUnavailableNotice(GroupProfileActivity groupProfileActivity) {
        this.activity = groupProfileActivity;
    }

    @Override
    public final void run() {
        CashewnutApplication.showShortToast(this.activity.getApplicationContext(),this.activity.getString(R.string.sender_network_unavailable));
    }
}
