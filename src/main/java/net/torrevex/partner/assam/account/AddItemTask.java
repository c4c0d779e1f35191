/*
 * Appends one contact to the fragment's contacts list, then tells the adapter to redraw; it is
 * meant to be posted to the adapter's UI thread.
 */
package net.torrevex.partner.assam.account;

final class AddItemTask implements Runnable {
  final ContactsFragment fragment;
  final net.torrevex.partner.assam.model.Contact contact;

  AddItemTask(ContactsFragment fragment, net.torrevex.partner.assam.model.Contact contact)
  {
    this.fragment = fragment;
    this.contact = contact;
  }

  public final void run()
  {
    this.fragment.contacts.add(this.contact);
    this.fragment.adapter.notifyDataSetChanged();
  }
}
