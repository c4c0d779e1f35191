/*
 * Filters the contacts as the search text changes. On the first non-empty query it snapshots
 * parent.contacts into visibleContacts. It then rebuilds the adapter's list from that snapshot,
 * keeping only normal rows (rowType at most 0) whose first name or phone contains the lower-cased
 * text. When the text is cleared, contacts are restored from the snapshot and the snapshot is
 * emptied, so the next search takes a fresh copy.
 */
package net.torrevex.partner.assam.account;

import android.support.v7.widget.SearchView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.util.DebugLog;

/**
 * Query Listener to filter contacts
 */
final class SearchQueryListener implements SearchView.OnQueryTextListener {
    final ContactsFragment parent;

    SearchQueryListener(ContactsFragment parent) {
        this.parent = parent;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        try {

            if (newText.length() > 0) {
                // The snapshot is taken only while it is empty, so later keystrokes filter the
                // same starting list instead of the previous result.
                if (parent.visibleContacts.size() == 0) {
                    parent.visibleContacts.addAll(parent.contacts);
                }
                ContactsFragment.ContactsAdapter contactsAdapter = parent.adapter;
                ArrayList<Contact> filteredList = parent.visibleContacts;
                if (filteredList != null) {
                    try {
                        String filterNeedle = newText.toLowerCase(Locale.getDefault());
                        // A query of only spaces shows the whole snapshot, including the special
                        // rows.
                        if (filterNeedle.trim().length() > 0) {
                            contactsAdapter.contacts.clear();
                            Iterator iterator = filteredList.iterator();

                            while (iterator.hasNext()) {
                                Contact filteredItem = (Contact) iterator.next();
                                String lowerCaseFilteredItem = filteredItem.firstName;
                                String number = filteredItem.phone;
                                // Special rows never match a non-blank query. A null first name or
                                // phone throws here, and the inner catch logs it.
                                if (filteredItem.rowType <= 0 && (lowerCaseFilteredItem.toLowerCase(Locale.getDefault()).contains(filterNeedle) || number.toLowerCase(Locale.getDefault()).contains(filterNeedle))) {
                                    contactsAdapter.contacts.add(filteredItem);
                                }
                            }
                        } else {
                            contactsAdapter.contacts.clear();
                            contactsAdapter.contacts.addAll(filteredList);
                        }

                        contactsAdapter.notifyDataSetChanged();
                    } catch (Exception filterError) {
                        DebugLog.log(ContactsFragment.TAG + filterError.getMessage());
                    }
                }

                parent.adapter.notifyDataSetChanged();
            } else if (parent.visibleContacts.size() > 0) {
                parent.contacts.clear();
                parent.contacts.addAll(parent.visibleContacts);
                parent.adapter.notifyDataSetChanged();
                parent.visibleContacts.clear();
            }
        } catch (Exception ex) {
            DebugLog.log(ContactsFragment.TAG + ex.getMessage());
        }

        // Returning false leaves the SearchView's own default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        System.out.println("search query submit");
        return false;
    }
}
