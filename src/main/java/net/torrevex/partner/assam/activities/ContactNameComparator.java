/*
 * Orders contacts by first name with String.compareTo, so ordering is case-sensitive and "Zoe"
 * sorts before "adam". A null first name throws a NullPointerException.
 */
package net.torrevex.partner.assam.activities;

import java.util.Comparator;

import net.torrevex.partner.assam.model.Contact;

final class ContactNameComparator implements Comparator {

    final ContactsFragment.FetchProfileTask owner;

    ContactNameComparator(ContactsFragment.FetchProfileTask o) {
        owner = o;
    }

    @Override
    public final int compare(Object a,Object b) {
        String name1 = ((Contact)a).firstName;
        String name2 = ((Contact)b).firstName;
        return name1.compareTo(name2);
    }
}
