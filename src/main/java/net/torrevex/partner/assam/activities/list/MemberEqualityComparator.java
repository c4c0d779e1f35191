package net.torrevex.partner.assam.activities.list;

import java.util.Comparator;

import net.torrevex.partner.assam.model.Contact;

/**
 * Returns 0 for ids that are equal ignoring case, and 1 otherwise. It is not a valid ordering, so
 * it only suits equality checks.
 */
final class MemberEqualityComparator implements Comparator {
    final GroupProfileActivity activity;

    MemberEqualityComparator(GroupProfileActivity groupProfileActivity) {
        this.activity = groupProfileActivity;
    }

    @Override
    public final int compare(Object first, Object second) {
        Contact contact = (Contact) first;
        Contact contact2 = (Contact) second;
        // only tells equal from not equal, no ordering
        return contact.userId.equalsIgnoreCase(contact2.userId) ? 0 : 1;
    }
}
