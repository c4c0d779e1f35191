/*
 * Shows the sender-network-unavailable toast, using the context and string of the fragment behind
 * the create-group task. Fragment.getString needs that fragment to be attached to an activity.
 */
package net.torrevex.partner.assam.activities;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class NetworkUnavailableToastRunnable implements Runnable {

    final ContactsFragment.CreateGroupTask owner;

    NetworkUnavailableToastRunnable(ContactsFragment.CreateGroupTask o) {
        owner = o;
    }

    @Override
    public final void run() {
        CashewnutApplication.showShortToast(owner.fragment.context,owner.fragment.getString(R.string.sender_network_unavailable));
    }

}
