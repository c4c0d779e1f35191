package net.torrevex.partner.assam.activities;

import java.util.Comparator;

import net.torrevex.partner.assam.model.Contact;

/**
 * Orders contacts by name using case-sensitive String.compareTo, so uppercase sorts before
 * lowercase. A null name throws.
 */
final class ContactNameComparator implements Comparator {

    final ContactsFragment.AddContactTask owner;

    ContactNameComparator(ContactsFragment.AddContactTask o) {
        owner = o;
    }

    @Override
    public final int compare(Object a,Object b) {
        String name1 = ((Contact)a).name;
        String name2 = ((Contact)b).name;
        return name1.compareTo(name2);
    }
}
