/*
 * Rebuilds the fragment's group list on the UI thread. It clears the shown groups and the seen
 * ids, fetches groups by member from GroupStore, and posts one GroupItemLoader for each group id
 * not already seen that passes isUserMember.
 */
package net.torrevex.partner.assam.activities;

import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.model.Listing;

final class GroupLoader implements Runnable {
    final GroupListFragment fragment;

    GroupLoader(GroupListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.groups.clear();
        fragment.seenIds.clear();
        fragment.adapter.notifyDataSetChanged();
        // A null or empty result leaves the list cleared, so nothing is shown.
        fragment.loadedGroups = GroupStore.getInstance().getGroupsByMember(fragment.currentUserId);
        if ((fragment.loadedGroups != null) && (fragment.loadedGroups.size() > 0)) {

            for (int y = 0; y < fragment.loadedGroups.size(); y++) {
                Listing group = fragment.loadedGroups.get(y);
                // Because of short-circuiting, the membership check runs only for an id seen for
                // the first time; duplicates in the store result are dropped.
                if ((fragment.seenIds.add(group.groupId)) && (fragment.isUserMember(group.groupId.trim())))
                    fragment.listView.post(new GroupItemLoader(this, group));
            }

        }
    }
}
