/*
 * When run, sends the held group listing through the messaging coordinator singleton. Any
 * exception is caught and logged with the edit-group activity's tag and its message, so nothing
 * propagates to the thread that runs it.
 */
package net.torrevex.partner.assam.activities;

import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.util.DebugLog;

final class AddGroupRunnable implements Runnable {

    final EditGroupNameActivity activity;
    final Listing group;

    AddGroupRunnable(EditGroupNameActivity a,Listing g) {
        activity = a;
        group = g;
    }

    @Override
    public final void run() {
        try {
            MessagingCoordinator.getInstance().sendGroup(group);
        } catch (Exception ex) {
            DebugLog.log(EditGroupNameActivity.TAG+ex.getMessage());
        }
    }

}
