/*
 * Dialog click handler that starts the clear through Info.runCacheClear only when the network is
 * connected and otherwise shows the network-unavailable toast. Which dialog button was pressed is
 * not checked.
 */
package net.torrevex.partner.assam.activities.list;

import android.content.DialogInterface;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class ConfirmClearListener implements DialogInterface.OnClickListener {
    final Info info;

    ConfirmClearListener(Info info) {
        this.info = info;
    }

    @Override
    public final void onClick(DialogInterface dialog, int choice) {
        if (CashewnutApplication.isNetworkConnected()) {
            Info.runCacheClear(this.info);
        } else {
            CashewnutApplication.showShortToast(this.info.getApplicationContext(), this.info.getString(R.string.sender_network_unavailable));
        }
    }
}
