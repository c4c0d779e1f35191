package net.torrevex.partner.assam.account;

import java.util.Comparator;

/**
 * Orders contacts by name ignoring case; hidden contacts sort before named ones and keep their
 * relative order among themselves.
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
      int hidden1 = (localContact1.rowType > 0) ? 1 : 0;
      int hidden2 = (localContact2.rowType > 0) ? 1 : 0;
      return hidden2 - hidden1;
    }
    // A null name throws here.
    return localContact1.firstName.toLowerCase().compareTo(localContact2.firstName.toLowerCase());
  }
}
