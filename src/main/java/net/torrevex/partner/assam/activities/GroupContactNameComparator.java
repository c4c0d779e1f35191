/*
 * Orders contacts by first name using case-sensitive String.compareTo. A contact with a null first
 * name makes compare throw a NullPointerException.
 */
package net.torrevex.partner.assam.activities;

import java.util.Comparator;

import net.torrevex.partner.assam.model.Contact;

final class GroupContactNameComparator implements Comparator {

    final GroupCreateActivity activity;

    GroupContactNameComparator(GroupCreateActivity a) { activity = a; }

    @Override
    public final int compare(Object a,Object b) {
        String name1 = ((Contact)a).firstName;
        String name2 = ((Contact)b).firstName;
        return name1.compareTo(name2);
    }

}
