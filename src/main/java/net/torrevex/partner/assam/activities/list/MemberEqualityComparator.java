package net.torrevex.partner.assam.activities.list;

import java.util.Comparator;

import net.torrevex.partner.assam.model.Contact;

/**
 * Returns 0 for ids that are equal ignoring case and orders the others by id, so the TreeSet
 * it sorts drops every duplicate member.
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
        return contact.cashewnutId.compareToIgnoreCase(contact2.cashewnutId);
    }
}
