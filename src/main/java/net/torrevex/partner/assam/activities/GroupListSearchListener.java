/*
 * Filters the group list by title as the user types in the search view. The first non-empty query
 * snapshots the fragment's current groups into allGroups, and every later query rebuilds the
 * adapter's items from that snapshot. Clearing the query reloads the groups from the store and
 * empties the snapshot, so the next search takes a fresh one.
 */
package net.torrevex.partner.assam.activities;

import android.support.v7.widget.SearchView;

import java.util.ArrayList;
import java.util.Locale;

import net.torrevex.partner.assam.adapter.GroupAdapter;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.util.DebugLog;

		final class GroupListSearchListener implements SearchView.OnQueryTextListener {
	private final GroupListFragment fragment;

	GroupListSearchListener(GroupListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
    public final boolean onQueryTextChange(String query) {
        try {
			if (query.length() > 0) {
				if (fragment.allGroups.size() == 0) {
					fragment.allGroups.addAll(fragment.groups);
				}
				GroupAdapter adapter = fragment.adapter;
				ArrayList<Listing> source = fragment.allGroups;
				if (source != null) {
					try {
						// filter the full group list by name
						String lowerQuery = query.toLowerCase(Locale.getDefault());
						// Example: "Te" becomes "te", which matches the title "Team Alpha". A
						// query of only spaces passes the length check above but lands in the else
						// branch, which shows the whole snapshot.
						if (lowerQuery.trim().length() > 0) {
							adapter.items.clear();
							for (Listing group : source) {
								if (group.title.toLowerCase(Locale.getDefault()).contains(lowerQuery)) {
									adapter.items.add(group);
								}
							}
						} else {
							adapter.items.clear();
							adapter.items.addAll(source);
						}
						adapter.notifyDataSetChanged();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				fragment.adapter.notifyDataSetChanged();
			} else {
				// The snapshot is emptied so that the next non-empty query copies the reloaded
				// list.
				fragment.loadGroups();
				if (fragment.allGroups.size() > 0)
					fragment.allGroups.clear();

			}
		} catch (Exception e) {
            DebugLog.log(GroupListFragment.TAG + e.getMessage());
        }
        // Returning false in both callbacks leaves the search view's default handling in place.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
		System.out.println("search query submit");
        return false;
    }
}
