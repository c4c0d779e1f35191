/*
 * Appends a listing to the fragment's groups, sorts the whole list by lowercased title and
 * refreshes the adapter.
 */
package net.torrevex.partner.assam.account;

import java.util.Collections;

import net.torrevex.partner.assam.model.Listing;

final class AddItemAndRefreshTask implements Runnable {
    final GroupFragment owner;
    final Listing item;

    AddItemAndRefreshTask(GroupFragment frag, Listing listing) {
                    owner = frag;
                    item = listing;
    }
    @Override
    public final void run() {
                    owner.groups.add(item);
                    Collections.sort(owner.groups, new AddItemSortComparator(this));
                    // Notifying only after the sort means the adapter redraws once, with the list
                    // already in its final order.
                    owner.adapter.notifyDataSetChanged();
    }
}
