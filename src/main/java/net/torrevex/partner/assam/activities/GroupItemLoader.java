/*
 * Runs on the UI thread for one group that GroupLoader has accepted: it stores the group's
 * scheduled-message count, then appends the group to the fragment's list and refreshes the
 * adapter.
 */
package net.torrevex.partner.assam.activities;

import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.model.Listing;

final class GroupItemLoader implements Runnable{
	final GroupLoader loader;
	private final Listing group;

	GroupItemLoader(GroupLoader loader, Listing group) {
		this.loader = loader;
		this.group = group;
	}

	@Override
	public final void run() {
		// The id is trimmed before the database count, as GroupLoader also trims it before the
		// membership check.
		int queuedMessages = MessageDatabase.getInstance().countScheduledInGroup(group.groupId.trim());

		group.scheduledCount = queuedMessages;

		loader.fragment.groups.add(group);
		loader.fragment.adapter.notifyDataSetChanged();
	}
}
