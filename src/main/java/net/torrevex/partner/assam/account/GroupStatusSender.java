/*
 * Background thread that sends a group again after a status change. It sets action to 1, changedBy
 * to the fragment's userId and featured to true on the same Listing the fragment has already sent
 * with action 11. Failures are only logged.
 */
package net.torrevex.partner.assam.account;

import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.util.DebugLog;

final class GroupStatusSender extends Thread {
    final GroupFragment fragment;
    final Listing group;

    GroupStatusSender(GroupFragment groupFragment, Listing group) {
        super();
        this.fragment = groupFragment;
        this.group = group;
    }

    @Override
    public final void run() {
        try {
            this.group.action = 1;
            this.group.changedBy = this.fragment.userId;
            this.group.featured = true;
            MessagingCoordinator.getInstance().sendGroup(this.group);
        } catch (Exception e) {
            DebugLog.log(GroupFragment.TAG + "" + e.getMessage());
        }
    }
}
