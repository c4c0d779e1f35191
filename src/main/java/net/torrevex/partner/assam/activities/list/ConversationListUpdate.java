/*
 * Runnable that applies one change to the activity's thread list and then tells the adapter to
 * redraw, with the action code choosing between adding the item and removing the row at the given
 * position.
 */
package net.torrevex.partner.assam.activities.list;

import java.util.Collections;

import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.util.DebugLog;

final class ConversationListUpdate implements Runnable
{
    final ConversationViewActivity activity;
    final int action;
    final ThreadListItem item;
    final int position;

    ConversationListUpdate(ConversationViewActivity activity, int action, ThreadListItem item, int position)
    {
        super();
        this.activity = activity;
        this.action = action;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void run()
    {
        try
        {
            // The item is appended and the list re-sorted with the activity's comparator so it
            // stays ordered. Removal by index needs position to still match the list, and an index
            // out of range lands in the catch below. Any other action only refreshes the adapter.
            if (this.action == Mailbox.RESULT_PENDING)
            {
                this.activity.threadItems.add(this.item);
                Collections.sort(this.activity.threadItems, this.activity.new ItemComparator());
            }
            else if (this.action == Mailbox.RESULT_ERROR)
            {
                this.activity.threadItems.remove(this.position);
            }

            this.activity.adapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            DebugLog.log(ConversationViewActivity.TAG + e.getMessage());
        }


    }

}
