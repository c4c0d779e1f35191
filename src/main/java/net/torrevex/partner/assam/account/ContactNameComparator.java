package net.torrevex.partner.assam.account;

import java.util.Comparator;

/**
 * Orders contacts by name ignoring case; special rows (a positive row type) sort before named
 * ones and keep their relative order among themselves.
 */
final class ContactNameComparator implements Comparator {
  final ContactsFragment fragment;

  ContactNameComparator(ContactsFragment fragment)
  {
    this.fragment = fragment;
  }

  public final int compare(Object left, Object right)
  {
    net.torrevex.partner.assam.model.Contact contact1 = (net.torrevex.partner.assam.model.Contact)left;
    net.torrevex.partner.assam.model.Contact contact2 = (net.torrevex.partner.assam.model.Contact)right;
    if ((contact1.rowType > 0) || (contact2.rowType > 0)) {
      int special1 = (contact1.rowType > 0) ? 1 : 0;
      int special2 = (contact2.rowType > 0) ? 1 : 0;
      return special2 - special1;
    }
    // A null name throws here.
    return contact1.firstName.toLowerCase().compareTo(contact2.firstName.toLowerCase());
  }
}
