/*
 * Reloads the whole list on the UI thread. It clears groups and pendingGroupIds, fetches the
 * user's groups from the repository, and posts an AddGroupRunnable for each new id whose group the
 * user is a member of.
 */
package net.torrevex.partner.assam.account;

import java.util.ArrayList;

import net.torrevex.partner.assam.model.Listing;

final class LoadGroupsRunnable implements Runnable
{
    final GroupFragment fragment;

    LoadGroupsRunnable(GroupFragment groupFragment)
    {
        this.fragment = groupFragment;
    }

    @Override
    public final void run()
    {
        this.fragment.groups.clear();
        this.fragment.pendingGroupIds.clear();
        this.fragment.adapter.notifyDataSetChanged();
        ArrayList<Listing> groups = this.fragment.groupRepository.getGroupsByMember(this.fragment.userId);

        if (groups.size() > 0)
        {
            for (int i = 0; i < groups.size(); ++i)
            {
                Listing group = groups.get(i);

                // add returns false for an id already seen, so a duplicate in the result is posted
                // once. The id is recorded even when isMember rejects it.
                if (this.fragment.pendingGroupIds.add(group.groupId) && this.fragment.isMember(group.groupId.trim()))
                {
                    this.fragment.listView.post(new AddGroupRunnable(this, group));
                }
            }
        }
    }
}
