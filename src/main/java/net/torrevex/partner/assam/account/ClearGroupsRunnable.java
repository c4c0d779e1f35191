/*
 * Empties the shown groups and the set of added ids on the UI thread, so later events or reloads
 * can add those ids again.
 */
package net.torrevex.partner.assam.account;

final class ClearGroupsRunnable implements Runnable {
    final GroupFragment fragment;

    ClearGroupsRunnable(GroupFragment groupFragment) {
        this.fragment = groupFragment;
    }

    @Override
    public final void run() {
        this.fragment.groups.clear();
        this.fragment.pendingGroupIds.clear();
        this.fragment.adapter.notifyDataSetChanged();
    }
}
