/*
 * Shows a short toast with the sender_network_unavailable text, getting the context and string
 * through the CreateGroupTask's fragment, which must still be attached for getString to succeed.
 */
package net.torrevex.partner.assam.account;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

/**
 * Shows a toast when the network is unavailable
 */
final class NetworkErrorRunnable implements Runnable {
    final ContactsFragment.CreateGroupTask parent;

    NetworkErrorRunnable(ContactsFragment.CreateGroupTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        CashewnutApplication.showShortToast(parent.fragment.context, parent.fragment.getString(R.string.sender_network_unavailable));
    }
}
