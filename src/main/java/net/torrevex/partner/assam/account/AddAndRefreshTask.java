/*
 * Adds one listing to the fragment's groups, sorts them by lowercased title, then tells the
 * adapter to redraw.
 */
package net.torrevex.partner.assam.account;

import java.util.Collections;

import net.torrevex.partner.assam.model.Listing;

final class AddAndRefreshTask implements Runnable {
    final GroupFragment owner;
    final Listing item;

    AddAndRefreshTask(GroupFragment frag, Listing listing) {
                    owner = frag;
                    item = listing;
    }
    @Override
    public final void run() {
                    // The new item sits at the end until the sort moves it into title order.
                    owner.groups.add(item);
                    Collections.sort(owner.groups, new AddSortNameComparator(this));
                    owner.adapter.notifyDataSetChanged();
    }
}
