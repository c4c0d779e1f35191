/*
 * Click handler for opening an attachment. It casts the adapter's context to
 * ConversationViewActivity, so it only works when the adapter was built with that activity.
 */
package net.torrevex.partner.assam.activities.list;

import android.view.View;

import net.torrevex.partner.assam.model.Message;

final class AttachmentOpenListener implements View.OnClickListener {
    final View view;
    final ConversationViewActivity.ConversationAdapter holder;
    final Message message;
    final int position;

    AttachmentOpenListener(ConversationViewActivity.ConversationAdapter conversationAttachmentViewHolder, Message message, View view, int position) {
        this.holder = conversationAttachmentViewHolder;
        this.message = message;
        this.view = view;
        this.position = position;
    }

    public final void onClick(View view) {
        // Outside action mode the stored message opens. Inside it, the tap only flips selection
        // for the position captured when the listener was created.
        if (((ConversationViewActivity) holder.context).actionMode == null) {
            ((ConversationViewActivity) holder.context).openMessage(message);
        } else {

            ((ConversationViewActivity) holder.context).toggleSelection(position);
        }
    }
}
