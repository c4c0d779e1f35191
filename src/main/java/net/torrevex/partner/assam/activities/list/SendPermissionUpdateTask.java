package net.torrevex.partner.assam.activities.list;

import org.json.JSONArray;

import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.util.DebugLog;

/**
 * Sends a permission update. When checked it sends ids "2" and "4" with rating 8, otherwise only
 * "2" with rating 9.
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
            // A null or blank group id, or a negative stored priority, sends nothing.
            if (activity.groupId == null || activity.groupId.trim().equalsIgnoreCase("")) {
                return;
            }
            Listing listing = GroupStore.getInstance().getGroup(activity.groupId, true);
            if (listing.priority < 0) {
                return;
            }
            // Throws if photos is null, so the send is skipped and the error is logged.
            listing.photos.toString();
            Listing update = new Listing();
            update.priority = listing.priority;
            update.description = activity.groupId;
            update.category = activity.accountId;
            JSONArray jSONArray = new JSONArray();
            if (this.checked) {
                jSONArray.put("2");
                jSONArray.put("4");
                update.rating = 8;
                update.photos = jSONArray;
            } else {
                jSONArray.put("2");
                update.rating = 9;
                update.photos = jSONArray;
            }
            MessagingCoordinator.getInstance().sendGroup(update);
        } catch (Exception e) {
            DebugLog.log(GroupProfileActivity.LOG_TAG + e.getMessage());
        }
    }
}
