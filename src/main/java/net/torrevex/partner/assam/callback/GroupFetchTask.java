/*
 * Runs on its own thread to request a group's full details through MessagingCoordinator. If the
 * group has no local row yet, it first stores the group under the given id.
 */
package net.torrevex.partner.assam.callback;

import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.database.GroupStore;

/**
 * 群组信息获取任务
 */
final class GroupFetchTask implements Runnable {
    final HeaderMessageHandler owner;
    final Listing group;
    final String groupId;

    GroupFetchTask(HeaderMessageHandler handler, Listing group, String groupId) {
        owner = handler;
        this.group = group;
        this.groupId = groupId;
    }

    @Override
    public final void run() {
        // A negative localId means no local row. The id returned by insertGroup becomes localId,
        // cast from long to int.
        if (group.localId < 0) {
            group.groupId = groupId;
            int position = (int) GroupStore.getInstance().insertGroup(group);
            group.localId = position;
        }
        // The request is sent as action 1, the same action GroupMessageHandler uses to ask for a
        // group when members are added.
        group.action = 1;
        MessagingCoordinator.getInstance().sendGroup(group);
    }
}
