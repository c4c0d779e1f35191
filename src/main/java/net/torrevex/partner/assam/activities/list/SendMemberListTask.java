/*
 * Reads the current group from the store to get its local id, then sends an update carrying the
 * given contacts' ids in the admins field. It stops without sending when the activity's group id
 * is null or blank or the stored local id is negative. Any exception is only logged.
 */
package net.torrevex.partner.assam.activities.list;

import java.util.ArrayList;

import org.json.JSONArray;

import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.util.DebugLog;

/**
 * Sends every member id for the current group in admins with action 7. Duplicates are kept, not
 * removed.
 */
final class SendMemberListTask implements Runnable {
    final GroupProfileActivity activity;
    final ArrayList members;

    SendMemberListTask(GroupProfileActivity groupProfileActivity, ArrayList arrayList) {
        this.activity = groupProfileActivity;
        this.members = arrayList;
    }

    @Override
    public final void run() {
        try {
            if (activity.groupId == null || activity.groupId.trim().equalsIgnoreCase("")) {
                return;
            }
            Listing listing = GroupStore.getInstance().getGroup(activity.groupId, true);
            // A negative local id stops the task before any array is built.
            if (listing.localId < 0) {
                return;
            }
            JSONArray jSONArray = new JSONArray();
            for (int i = 0; i < members.size(); i++) {
                // For contacts with ids a, a, b, the array is [a, a, b], in list order; an empty
                // list sends an empty array.
                jSONArray.put(((Contact) members.get(i)).cashewnutId);
            }

            Listing update = new Listing();
            update.localId = listing.localId;
            update.groupId = activity.groupId;
            update.admins = jSONArray;
            // changedBy carries the activity's account id, as in the other group tasks.
            update.changedBy = activity.accountId;
            update.action = 7;
            MessagingCoordinator.getInstance().sendGroup(update);
        } catch (Exception e) {
            DebugLog.log(GroupProfileActivity.LOG_TAG + e.getMessage());
        }
    }
}
