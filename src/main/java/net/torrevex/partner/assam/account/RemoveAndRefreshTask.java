/*
 * Removes the listing at a given position from the fragment's groups, re-sorts the rest by
 * lowercased title and refreshes the adapter.
 */
package net.torrevex.partner.assam.account;

import java.util.Collections;

final class RemoveAndRefreshTask implements Runnable {
    final GroupFragment owner;
    final int pos;

    RemoveAndRefreshTask(GroupFragment frag, int position) {
                    owner = frag;
                    pos = position;
    }
    @Override
    public final void run() {
                    // A negative position does nothing at all; a position at or past the end
                    // throws from remove.
                    if (pos >= 0) {
                        owner.groups.remove(pos);
                        Collections.sort(owner.groups, new RemoveSortNameComparator(this));
                        owner.adapter.notifyDataSetChanged();
                    }
    }
}
