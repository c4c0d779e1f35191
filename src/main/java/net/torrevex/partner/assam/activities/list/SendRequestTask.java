/*
 * Unlike the other group tasks, it does no store lookup and no group id check. The caller's object
 * is sent as given after three fields are set, and any exception is only logged.
 */
package net.torrevex.partner.assam.activities.list;

import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.util.DebugLog;

/**
 * Changes the passed group in place, setting action 1, the current account and featured, and then
 * sends it.
 */
final class SendRequestTask implements Runnable {
    final GroupProfileActivity activity;
    final Listing group;

    SendRequestTask(GroupProfileActivity groupProfileActivity, Listing group) {
        this.activity = groupProfileActivity;
        this.group = group;
    }

    @Override
    public final void run() {
        try {
            this.group.action = 1;
            this.group.changedBy = this.activity.accountId;
            this.group.featured = true;
            // Since the caller's own object is sent, all of its other fields go out unchanged.
            MessagingCoordinator.getInstance().sendGroup(this.group);
        } catch (Exception e) {
            DebugLog.log(GroupProfileActivity.LOG_TAG + e.getMessage());
        }
    }
}
