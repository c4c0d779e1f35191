/*
 * Re-sorts the fragment's groups in place by lowercased title and then notifies the adapter,
 * without adding or removing anything.
 */
package net.torrevex.partner.assam.account;

import java.util.Collections;

final class ResortAndRefreshTask implements Runnable {
    final GroupFragment owner;

    ResortAndRefreshTask(GroupFragment frag) {
                    owner = frag;
    }
    @Override
    public final void run() {
                    Collections.sort(owner.groups, new RefreshSortNameComparator(this));
                    owner.adapter.notifyDataSetChanged();
    }
}
