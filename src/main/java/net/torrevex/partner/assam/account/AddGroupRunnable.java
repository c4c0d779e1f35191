/*
 * Runs on the list's UI thread for one group accepted by LoadGroupsRunnable. It sets the group's
 * scheduled-message count from MessageDatabase, appends the group to the fragment's shared list
 * and redraws the adapter.
 */
package net.torrevex.partner.assam.account;

import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.model.Listing;

final class AddGroupRunnable implements Runnable
{

    final LoadGroupsRunnable parent;
    final Listing group;
    AddGroupRunnable(LoadGroupsRunnable loadGroupsRunnable, Listing listing)
    {
        this.parent = loadGroupsRunnable;
        this.group = listing;
    }

    @Override
    public final void run()
    {
        this.group.scheduledCount = MessageDatabase.getInstance().countScheduledInGroup(this.group.groupId.trim());
        this.parent.fragment.groups.add(this.group);
        this.parent.fragment.adapter.notifyDataSetChanged();
    }
}
