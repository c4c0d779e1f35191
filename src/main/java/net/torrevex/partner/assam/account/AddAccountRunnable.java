/*
 * Loads the contact's avatar from its phone and first name, appends the contact to the fragment's
 * list, re-sorts the list with AccountSortComparator and tells the adapter to redraw.
 */
package net.torrevex.partner.assam.account;

import java.util.Collections;

import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.util.ContactPhotos;

/**
 * Adds a contact with its photo to the list and sorts the list
 */
final class AddAccountRunnable implements Runnable {
    final ContactsFragment parent;
    final Contact contact;

    AddAccountRunnable(ContactsFragment parent, Contact contact) {
        this.parent = parent;
        this.contact = contact;
    }

    @Override
    public void run() {
        ContactPhotos contactPhotos = new ContactPhotos();
        contact.avatar = contactPhotos.loadContactBitmap(parent.getContext(), contact.phone, contact.firstName);
        parent.contacts.add(contact);
        // The comparator puts rows with a positive rowType first and orders the rest by
        // lower-cased first name.
        Collections.sort(parent.contacts, new AccountSortComparator(this));
        parent.adapter.notifyDataSetChanged();
    }

}
