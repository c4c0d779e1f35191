/*
 * Filters the group list by title as the user types, editing the fragment's groups in place
 * because the adapter reads that same list. The first non-empty query copies the full list into
 * filteredGroups, and each later query rebuilds groups from that copy. Clearing the query copies
 * it back and empties it. Submitting only logs an analytics event and returns false, leaving the
 * SearchView's default handling.
 */
package net.torrevex.partner.assam.account;

import android.os.Bundle;
import android.support.v7.widget.SearchView;

import java.util.ArrayList;
import java.util.Locale;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.util.DebugLog;

final class GroupSearchListener implements SearchView.OnQueryTextListener {
    final GroupFragment fragment;

    GroupSearchListener(GroupFragment groupFragment) {
        fragment = groupFragment;
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        try {
            if (query.length() > 0) {
                // The copy is taken only when filteredGroups is empty. Typing "te" after "t"
                // therefore filters the full list, not the "t" results.
                if (fragment.filteredGroups.size() == 0) {
                    fragment.filteredGroups.addAll(fragment.groups);
                }
                net.torrevex.partner.assam.account.GroupFragment.GroupAdapter adapter = fragment.adapter;
                ArrayList<net.torrevex.partner.assam.model.Listing> groups = fragment.filteredGroups;
                if (groups != null) {
                    try {
                        query = query.toLowerCase(Locale.getDefault());
                        // A query of only spaces shows every group.
                        if (query.trim().length() > 0) {
                            adapter.groups.clear();
                            for (Listing group : groups) {
                                // Matching is a case-insensitive substring test in the default
                                // locale. For example, "te" matches "Team Alpha".
                                if (group.title.toLowerCase(Locale.getDefault()).contains(query)) {
                                    adapter.groups.add(group);
                                }
                            }
                        } else {
                            adapter.groups.clear();
                            adapter.groups.addAll(groups);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        DebugLog.log(GroupFragment.TAG + "" + e.getMessage());
                    }
                }
                fragment.adapter.notifyDataSetChanged();
            } else if (fragment.filteredGroups.size() > 0) {
                fragment.groups.clear();
                fragment.groups.addAll(fragment.filteredGroups);
                fragment.adapter.notifyDataSetChanged();
                fragment.filteredGroups.clear();
            }
        } catch (Exception e) {
            DebugLog.log(GroupFragment.TAG + "" + e.getMessage());
        }
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String s) {
        System.out.println("search query submit");
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "search_group_id");
        bundle.putString("item_name", "Search in group fragment");
        bundle.putString("content_type", "button");
        CashewnutActivity.analytics.logEvent("select_content", bundle);
        return false;
    }
}
