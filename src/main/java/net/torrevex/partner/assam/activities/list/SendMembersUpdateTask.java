/*
 * Sends a group update that lists the given contacts' ids under members, tied to the stored
 * group's local id and the activity's account. A null or blank group id, or a negative stored
 * local id, ends the task with no send. Exceptions are only logged.
 */
package net.torrevex.partner.assam.activities.list;

import java.util.ArrayList;

import org.json.JSONArray;

import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.util.DebugLog;

final class SendMembersUpdateTask implements Runnable {
    final GroupProfileActivity activity;
    final ArrayList contacts;
    /**
     * The constructor ignores its argument and always stores false, so the action below is always
     * 3.
     */
    final boolean smsFallback;

    SendMembersUpdateTask(GroupProfileActivity groupProfileActivity, ArrayList arrayList, boolean fallback) {
        this.activity = groupProfileActivity;
        this.contacts = arrayList;
        this.smsFallback = false;
    }

    @Override
    public final void run() {
        try {
            if (activity.groupId == null || activity.groupId.trim().equalsIgnoreCase("")) {
                return;
            }
            // The stored group supplies only its local id. Its member list is not merged with the
            // new one.
            Listing listing = GroupStore.getInstance().getGroup(activity.groupId, true);
            if (listing.localId < 0) {
                return;
            }
            // Throws if members is null, so the send is skipped and the error is logged.
            listing.members.length();
            JSONArray jSONArray = new JSONArray();
            // Ids are copied in list order with no duplicate check, so an empty list sends an
            // empty members array.
            for (int i = 0; i < contacts.size(); i++) {
                jSONArray.put(((Contact) contacts.get(i)).cashewnutId);
            }

            Listing update = new Listing();
            update.localId = listing.localId;
            update.groupId = activity.groupId;
            update.changedBy = activity.accountId;
            update.members = jSONArray;
            if (smsFallback) {
                update.action = 10;
            } else {
                update.action = 3;
            }
            MessagingCoordinator.getInstance().sendGroup(update);
        } catch (Exception e) {
            DebugLog.log(GroupProfileActivity.LOG_TAG + e.getMessage());
        }
    }
}
