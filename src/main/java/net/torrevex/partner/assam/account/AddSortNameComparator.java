/*
 * Compares two listings by their titles with case ignored, so the add task can keep groups in
 * alphabetical order.
 */
package net.torrevex.partner.assam.account;

import java.util.Comparator;

import net.torrevex.partner.assam.model.Listing;

final class AddSortNameComparator implements Comparator {
    final AddAndRefreshTask owner;

    AddSortNameComparator(AddAndRefreshTask task) {
                  owner = task;
    }
    @Override
    public final int compare(Object o, Object o2) {
                  Listing g1 = (Listing) o; 
                  Listing g2 = (Listing) o2;
                  // Lowercasing first stops capitals from sorting ahead of all lowercase letters:
                  // "Zed" and "apple" become "zed" and "apple", and apple wins.
                  return g1.title.toLowerCase().compareTo(g2.title.toLowerCase());
    }
}
