/*
 * Row tap handler for the conversation list that decides, per message, whether to open it, open
 * its attachment, mark it read, or change the selection. A tap that follows a long press is
 * swallowed once through the activity's longClickHandled flag, which ItemLongClickListener sets.
 * After any tap that is not swallowed, the adapter is notified so the rows redraw.
 */
package net.torrevex.partner.assam.activities.list;

import android.view.View;
import android.widget.AdapterView;

import java.util.Vector;

import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;

final class ItemClickListener implements AdapterView.OnItemClickListener {
    final ConversationViewActivity activity;

    ItemClickListener(ConversationViewActivity conversationViewActivity) {
        this.activity = conversationViewActivity;
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The flag is cleared on the tap it swallows, so only the first tap after a long press is
        // ignored.
        if (activity.longClickHandled) {
            activity.longClickHandled = false;
        } else {
            if (activity.actionMode == null) {
                Message message = activity.items.get(position).thread;

                // A message whose kind is ACTION_SEARCH closes the search UI before the rest of
                // the handling.
                if (message.kind == Mailbox.ACTION_SEARCH) {
                    this.activity.closeSearch();
                }

                // The item name is the row's folder: equal to the inbox folder for a received message.
                boolean pseudoSearch = activity.items.get(position).name.equals(Mailbox.FOLDER_INBOX);

                // Non-inbox messages with more than two body parts open in full when they carry an
                // attachment, or when they self-destruct with a negative expiry. Because && binds
                // tighter than ||, the expiry test applies only to the self-destruct case.
                if (message.bodyPartCount > 2 && !pseudoSearch && (ConversationViewActivity.hasAttachment(message) || ConversationViewActivity.isSelfDestructing(message) && message.expiry < 0L)) {
                    activity.openMessage(message);
                } else if (pseudoSearch) {
                    // For inbox rows, both of the first two branches open the attachment at this
                    // position. A self-destructing message with negative expiry and no attachment
                    // is marked notified instead, and its serverId is sent as read. Other inbox
                    // rows get only the redraw.
                    if (ConversationViewActivity.hasAttachment(message) && ConversationViewActivity.isSelfDestructing(message) && message.expiry < 0L) {
                        ConversationViewActivity.openAttachmentAt(activity, position);
                    } else if (ConversationViewActivity.hasAttachment(message)) {
                        ConversationViewActivity.openAttachmentAt(activity, position);
                    } else if (ConversationViewActivity.isSelfDestructing(message) && message.expiry < 0L) {
                        ConversationViewActivity.markNotified(activity, message);
                        Vector<Integer> v = new Vector<Integer>();
                        v.add(message.serverId);
                        MessageScheduler.markRead(v);
                    }
                }
            } else {
                this.activity.toggleSelection(position);
            }

            activity.adapter.notifyDataSetChanged();
        }
    }
}
