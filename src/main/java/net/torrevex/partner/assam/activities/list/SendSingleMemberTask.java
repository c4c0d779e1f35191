/*
 * Looks up the stored group for its local id, then sends an update naming one contact id in the
 * owner field, along with the group id and the acting account. A null or blank group id, or a
 * negative local id, stops it before sending. Exceptions are only logged.
 */
package net.torrevex.partner.assam.activities.list;

import java.util.ArrayList;

import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.util.DebugLog;

/**
 * Sends a single user id for the current group with action 4.
 */
final class SendSingleMemberTask implements Runnable {
    final GroupProfileActivity activity;
    final ArrayList contacts;

    SendSingleMemberTask(GroupProfileActivity groupProfileActivity, ArrayList arrayList) {
        this.activity = groupProfileActivity;
        this.contacts = arrayList;
    }

    @Override
    public final void run() {
        try {
            if (activity.groupId == null || activity.groupId.trim().equalsIgnoreCase("")) {
                return;
            }
            Listing listing = GroupStore.getInstance().getGroup(activity.groupId, true);
            if (listing.localId < 0) {
                return;
            }
            Listing update = new Listing();
            update.localId = listing.localId;
            update.changedBy = activity.accountId;
            update.groupId = activity.groupId;
            // only the last contact's id is kept
            for (int i = 0; i < contacts.size(); i++) {
                // For contacts a, b, c the owner is c. With an empty list, owner keeps the value a
                // new listing starts with.
                update.owner = ((Contact) contacts.get(i)).cashewnutId;
            }
            update.action = 4;
            MessagingCoordinator.getInstance().sendGroup(update);
        } catch (Exception e) {
            DebugLog.log(GroupProfileActivity.LOG_TAG + e.getMessage());
        }
    }
}
