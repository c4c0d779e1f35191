/*
 * Compares listings by title with case ignored, lowercasing each in the default locale before a
 * String comparison.
 */
package net.torrevex.partner.assam.account;

import java.util.Comparator;

import net.torrevex.partner.assam.model.Listing;

final class SortNameComparator implements Comparator {
    final SortAndRefreshTask owner;

    SortNameComparator(SortAndRefreshTask task) {
                  owner = task;
    }
    @Override
    public final int compare(Object o, Object o2) {
                  Listing g1 = (Listing) o; 
                  Listing g2 = (Listing) o2;
                  // For "Kilo" and "echo" this compares "kilo" with "echo", giving a positive
                  // result, so echo sorts first; a null title throws.
                  return g1.title.toLowerCase().compareTo(g2.title.toLowerCase());
    }
}
