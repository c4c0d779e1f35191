/*
 * Builds a group update from the activity's current group and a list of contacts, then hands it to
 * the messaging coordinator. The stored group is read only for its local id. The task stops
 * without sending when the group id is null or blank, or when that local id is negative. Any
 * exception, including one from a null group, is only logged.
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
 * Sends the members' ids for the current group with action 6.
 */
final class AddMembersTask implements Runnable {
    final GroupProfileActivity activity;
    final ArrayList members;

    AddMembersTask(GroupProfileActivity groupProfileActivity, ArrayList arrayList) {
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
            JSONArray jSONArray = new JSONArray();
            if (listing.localId < 0) {
                return;
            }
            // The result is unused. If the stored admins array is null, the call throws and the
            // catch below ends the task without sending.
            listing.admins.length();
            // add each member id once
            for (int i = 0; i < members.size(); i++) {
                // For contacts whose ids are a, b, a, the array ends as [a, b], kept in order of
                // first appearance.
                if (GroupProfileActivity.indexOfMember(jSONArray, ((Contact) members.get(i)).cashewnutId) < 0) {
                    jSONArray.put(((Contact) members.get(i)).cashewnutId);
                }
            }
            Listing update = new Listing();
            update.localId = listing.localId;
            update.groupId = activity.groupId;
            update.admins = jSONArray;
            // changedBy carries the activity's account id as the account making the change.
            update.changedBy = activity.accountId;
            update.action = 6;
            MessagingCoordinator.getInstance().sendGroup(update);
        } catch (Exception e) {
            DebugLog.log(GroupProfileActivity.LOG_TAG + e.getMessage());
        }
    }
}
