/*
 * Toggles the selection mark of a long-pressed group in the adapter's selectedStates and redraws
 * the list.
 */
package net.torrevex.partner.assam.activities;

import android.view.View;
import android.widget.AdapterView;

import net.torrevex.partner.assam.adapter.GroupAdapter;

final class GroupLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {
    private final GroupListFragment fragment;

    GroupLongClickListener(GroupListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int groupIndex, long id) {
        GroupAdapter adapter = fragment.adapter;
        // An index with no entry reads as false and becomes selected; a selected index has its
        // entry deleted rather than set to false.
        if (!adapter.selectedStates.get(groupIndex))
            adapter.selectedStates.put(groupIndex, true);
        else
            adapter.selectedStates.delete(groupIndex);
        adapter.notifyDataSetChanged();
        // Returning true consumes the long press, so onItemClick does not also run for it.
        return true;
    }
}
