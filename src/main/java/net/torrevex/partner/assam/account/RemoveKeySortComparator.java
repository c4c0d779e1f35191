/*
 * Orders listings by lowercased title, so the remaining groups stay alphabetical after a removal
 * with case ignored.
 */
package net.torrevex.partner.assam.account;

import java.util.Comparator;

import net.torrevex.partner.assam.model.Listing;

final class RemoveKeySortComparator implements Comparator {
    final RemoveKeyAndRefreshTask owner;

    RemoveKeySortComparator(RemoveKeyAndRefreshTask task) {
                  owner = task;
    }
    @Override
    public final int compare(Object o, Object o2) {
                  Listing g1 = (Listing) o; 
                  Listing g2 = (Listing) o2;
                  // For "delta" and "Charlie" this compares "delta" with "charlie" and returns a
                  // positive value, placing Charlie first; a null title throws.
                  return g1.title.toLowerCase().compareTo(g2.title.toLowerCase());
    }
}
