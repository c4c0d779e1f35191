/*
 * Long press selects rows. It sets longClickHandled so ItemClickListener ignores the next tap,
 * toggles the row, scrolls to it and redraws the list. Returning true consumes the event.
 */
package net.torrevex.partner.assam.activities.list;

import android.view.View;
import android.widget.AdapterView;

final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final ConversationViewActivity activity;

    ItemLongClickListener(ConversationViewActivity conversationViewActivity) {
        this.activity = conversationViewActivity;
    }

    public final boolean onItemLongClick(AdapterView<?> parent, View arg1, int position, long arg3) {
        activity.longClickHandled = true;
        activity.toggleSelection(position);
        // Negative positions are clamped to 0 before scrolling.
        activity.listView.setSelection(position > 0 ? position : 0);
        activity.adapter.notifyDataSetChanged();
        return true;
    }
}
