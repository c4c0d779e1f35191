/*
 * Filters the contacts fragment's list as the query changes. The first non-empty query copies
 * visibleContacts into selectedContacts, the unfiltered source each later keystroke filters by
 * first name or phone into the adapter. An empty query reloads through loadContacts and clears
 * selectedContacts so the next search copies afresh. Errors are logged, and false is returned so
 * SearchView's default handling continues.
 */
package net.torrevex.partner.assam.activities;

import android.support.v7.widget.SearchView;

import java.util.ArrayList;
import java.util.Locale;

import net.torrevex.partner.assam.adapter.ContactListAdapter;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.util.DebugLog;

final class SearchQueryListener implements SearchView.OnQueryTextListener {

    final ContactsFragment owner;

    SearchQueryListener(ContactsFragment o) {
        owner = o;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        try {
            if (newText.length()>0) {
                // Filling selectedContacts only while it is empty keeps every keystroke filtering
                // the full copy instead of the previous result.
                if (owner.selectedContacts.size()==0) {
                    owner.selectedContacts.addAll(owner.visibleContacts);
                }
                ContactListAdapter adapter = owner.adapter;
                ArrayList<Contact> altContacts = owner.selectedContacts;
                if (altContacts!=null) {
                    try {
                        String filter = newText.toLowerCase(Locale.getDefault());
                        // A whitespace-only query trims to empty and shows all copied contacts.
                        if (filter.trim().length()>0) {
                            adapter.contacts.clear();
                            // The match is a substring anywhere, ignoring case: the query "ra"
                            // keeps both "Ravi" and "Mira", plus any contact whose phone contains
                            // "ra".
                            for (Contact c:altContacts) {
                                String nm = c.firstName;
                                String id = c.phone;
                                // A null name or phone number simply does not match.
                                if ((nm!=null&&nm.toLowerCase(Locale.getDefault()).contains(filter))||
                                        (id!=null&&id.toLowerCase(Locale.getDefault()).contains(filter))) {
                                    adapter.contacts.add(c);
                                }
                            }
                        } else {
                            adapter.contacts.clear();
                            adapter.contacts.addAll(altContacts);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                owner.adapter.notifyDataSetChanged();
            } else {
                owner.loadContacts();
                if (owner.selectedContacts.size()>0) {
                    owner.selectedContacts.clear();
                }
            }
        } catch (Exception ex) {
            DebugLog.log(ContactsFragment.TAG+ex.getMessage());
        }
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        System.out.println("search query submit");
        return false;
    }

}
