/*
 * Builds and sends a features update for the current group, with the content chosen by the switch
 * state passed in. It first looks up the stored group to get its local id. It returns without
 * sending when the group id is null or blank or the local id is negative. The confirm listener
 * posts it through runOnUiThread.
 */
package net.torrevex.partner.assam.activities.list;

import org.json.JSONArray;

import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.util.DebugLog;

/**
 * Sends a permission update. When checked it sends ids "2" and "4" with action 8, otherwise only
 * "2" with action 9.
 */
final class SendPermissionUpdateTask implements Runnable {
    final GroupProfileActivity activity;
    final boolean checked;

    SendPermissionUpdateTask(GroupProfileActivity groupProfileActivity, boolean checked) {
        this.activity = groupProfileActivity;
        this.checked = checked;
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
            // Throws if features is null, so the send is skipped and the error is logged.
            listing.features.toString();
            // A new listing carries only the ids, the account, the action and the feature list.
            // None of the stored group's other fields are copied.
            Listing update = new Listing();
            update.localId = listing.localId;
            update.groupId = activity.groupId;
            update.changedBy = activity.accountId;
            JSONArray jSONArray = new JSONArray();
            if (this.checked) {
                jSONArray.put("2");
                jSONArray.put("4");
                update.action = 8;
                update.features = jSONArray;
            } else {
                jSONArray.put("2");
                update.action = 9;
                update.features = jSONArray;
            }
            MessagingCoordinator.getInstance().sendGroup(update);
        } catch (Exception e) {
            DebugLog.log(GroupProfileActivity.LOG_TAG + e.getMessage());
        }
    }
}
