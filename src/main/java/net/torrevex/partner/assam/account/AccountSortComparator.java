package net.torrevex.partner.assam.account;

import java.util.Comparator;

import net.torrevex.partner.assam.model.Contact;

/**
 * Sorts contacts by name; rows with a type are treated as equal
 */
final class AccountSortComparator implements Comparator {
    final AddAccountRunnable parent;

    AccountSortComparator(AddAccountRunnable parent) {
        this.parent = parent;
    }

    @Override
    public int compare(Object left, Object right) {
        Contact c1 = (Contact) left;
        Contact c2 = (Contact) right;
        // Rows with a positive type sort before named rows and compare equal to each other.
        // Because the sort is stable, special rows keep their relative positions.
        if (c1.rowType > 0 || c2.rowType > 0) {
            return (c1.rowType > 0 ? 0 : 1) - (c2.rowType > 0 ? 0 : 1);
        }
        return c1.firstName.toLowerCase().compareTo(c2.firstName.toLowerCase());
    }
}
