/*
 * Sorts the existing groups list by title, ignoring case, then has the adapter redraw so the
 * visible order matches.
 */
package net.torrevex.partner.assam.account;

import java.util.Collections;

final class SortAndRefreshTask implements Runnable {
    final GroupFragment owner;

    SortAndRefreshTask(GroupFragment o) {
                    owner = o;
    }
    @Override
    public final void run() {
                    Collections.sort(owner.groups, new SortNameComparator(this));
                    owner.adapter.notifyDataSetChanged();
    }
}
