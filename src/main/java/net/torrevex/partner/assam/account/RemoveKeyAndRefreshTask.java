/*
 * Removes a listing by position together with its key in the fragment's pending group ids. It then
 * re-sorts the list and refreshes the adapter, logging any failure instead of throwing.
 */
package net.torrevex.partner.assam.account;

import java.util.Collections;

import net.torrevex.partner.assam.util.DebugLog;

final class RemoveKeyAndRefreshTask implements Runnable {
    final GroupFragment owner;
    final int pos;
    final String key;

    RemoveKeyAndRefreshTask(GroupFragment frag, int position, String groupKey) {
                    owner = frag;
                    pos = position;
                    key = groupKey;
    }
    @Override
    public final void run() {
                try {
                    if (pos >= 0) {
                        // The key goes first, so if the list removal then throws, the key stays
                        // removed while the list and adapter are left unchanged.
                        owner.pendingGroupIds.remove(key);
                        owner.groups.remove(pos);
                        Collections.sort(owner.groups, new RemoveKeySortComparator(this));
                        owner.adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    // The message is logged with the fragment's tag prefixed.
                    DebugLog.log(GroupFragment.TAG + e.getMessage());

                }
    }
}
