/*
 * Resets the contacts list to its two special rows. It clears contacts and addedIds, resets the
 * special rows, re-adds the requests row and then the add-contact row, and redraws.
 */
package net.torrevex.partner.assam.account;

/**
 * Refresh contacts list
 */
final class RefreshRunnable implements Runnable {
    final ContactsFragment parent;

    RefreshRunnable(ContactsFragment parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.contacts.clear();
        parent.addedIds.clear();
        parent.resetSpecialRows();
        parent.contacts.add(parent.requestsRow);
        parent.contacts.add(parent.addContactRow);
        parent.adapter.notifyDataSetChanged();
    }
}
