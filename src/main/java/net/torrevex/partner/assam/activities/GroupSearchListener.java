/*
 * Filters the group-create contact list as the query changes. The first non-empty query snapshots
 * displayedContacts into contactBuffer, and each keystroke then rebuilds the adapter's items from
 * that snapshot by first name or phone. An empty query reloads the group's contacts and empties
 * the buffer, so the next search snapshots afresh. Returning false leaves SearchView's default
 * handling in place.
 */
package net.torrevex.partner.assam.activities;

import android.support.v7.widget.SearchView;

import java.util.ArrayList;
import java.util.Locale;

import net.torrevex.partner.assam.adapter.GroupCreateAdapter;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.util.DebugLog;

final class GroupSearchListener implements SearchView.OnQueryTextListener {

    final GroupCreateActivity activity;

    GroupSearchListener(GroupCreateActivity a) {
        activity = a;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        try {
            if (newText.length()>0) {
                // An empty buffer marks the start of a search. Filling it only then means later
                // keystrokes filter the full list rather than the already filtered items.
                if (activity.contactBuffer.size()==0) {
                    activity.contactBuffer.addAll(activity.displayedContacts);
                }
                GroupCreateAdapter adapter = activity.adapter;
                ArrayList<Contact> altContacts = activity.contactBuffer;
                if (altContacts!=null) {
                    try {
                        String filter = newText.toLowerCase(Locale.getDefault());
                        // A query of only spaces is non-empty but trims to nothing, so every
                        // buffered contact is shown.
                        if (filter.trim().length()>0) {
                            adapter.items.clear();
                            for (Contact c:altContacts) {
                                String nm = c.firstName;
                                String id = c.phone;
                                // For example, the query "98" keeps a contact whose phone contains
                                // "98". A null name or phone throws here, and the inner catch
                                // leaves only the matches added so far.
                                if (nm.toLowerCase(Locale.getDefault()).contains(filter)||
                                        id.toLowerCase(Locale.getDefault()).contains(filter)) {
                                    adapter.items.add(c);
                                }
                            }
                        } else {
                            adapter.items.clear();
                            adapter.items.addAll(altContacts);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                activity.adapter.notifyDataSetChanged();
            } else {
                activity.refreshContacts(activity.group);
                if (activity.contactBuffer.size()>0) {
                    activity.contactBuffer.clear();
                }
                activity.adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            DebugLog.log(GroupCreateActivity.TAG+ex.getMessage());
        }
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        return false;
    }

}
