package net.torrevex.partner.assam.account;

import java.util.Comparator;

/**
 * Orders contacts by name ignoring case; any pair with a hidden contact compares equal and keeps
 * its relative order.
 */
final class ContactNameComparator implements Comparator {
  final ContactsFragment fragment;

  ContactNameComparator(ContactsFragment paramContactsFragment)
  {
    this.fragment = paramContactsFragment;
  }

  public final int compare(Object paramObject1, Object paramObject2)
  {
    net.torrevex.partner.assam.model.Contact localContact1 = (net.torrevex.partner.assam.model.Contact)paramObject1;
    net.torrevex.partner.assam.model.Contact localContact2 = (net.torrevex.partner.assam.model.Contact)paramObject2;
    if ((localContact1.rowType > 0) || (localContact2.rowType > 0)) {
      return 0;
    }
    // A null name throws here.
    return localContact1.firstName.toLowerCase().compareTo(localContact2.firstName.toLowerCase());
  }
}
