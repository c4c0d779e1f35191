package net.torrevex.partner.assam.account;

import net.torrevex.partner.assam.model.Contact;

/**
 * Inserts a contact at a position of the contacts fragment
 */
final class AccountInsertRunnable implements Runnable {
    final ContactsFragment parent;
    final int pos;
    final Contact contact;

    /**
     * pos is passed as is to addContactIfNew, which reads it as the event id.
     */
    AccountInsertRunnable(ContactsFragment parent, int pos, Contact contact) {
        this.parent = parent;
        this.pos = pos;
        this.contact = contact;
    }

    @Override
    public void run() {
        parent.addContactIfNew(pos, contact);
    }

}
