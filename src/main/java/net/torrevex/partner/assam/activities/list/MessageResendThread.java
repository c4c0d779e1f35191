/*
 * Resends the messages at the selected list positions on a background thread. For each position it
 * takes the list item's message and reloads the stored copy. It then updates the conversation's
 * mailbox state, resets the copy's send status and server id, saves it, and asks the outgoing
 * sender to process it.
 */
package net.torrevex.partner.assam.activities.list;

import java.util.Vector;

import net.torrevex.partner.assam.messaging.OutgoingMessageSender;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.store.MessageRecords;

final class MessageResendThread extends Thread {
    final ConversationViewActivity.SelectionActionHandler owner;
    final Vector positions;

    MessageResendThread(ConversationViewActivity.SelectionActionHandler handler, Vector vector) {
        this.owner = handler;
        this.positions = vector;
    }

    @Override
    public final void run() {
        Message message;
        // walk the selected positions from last to first and queue each stored message again
        for (int i = this.positions.size() - 1; i >= 0; i--) {
            // Each entry must be an Integer index into listItems; anything else fails the cast.
            int intValue = ((Integer) this.positions.get(i)).intValue();
            ThreadListItem threadListItem = this.owner.conversation.listItems.get(intValue);
            message = threadListItem.thread;
            // A message with local id -1 has no stored copy to reload, so it is skipped.
            if (message.localId != -1) {
                Message loadMessage = MessageRecords.loadMessage(message.localId, true);
                if (loadMessage != null) {
                    this.owner.conversation.updateMailbox(loadMessage, Mailbox.RESULT_TIMEOUT);
                    loadMessage.sendStatus = Mailbox.RESULT_SUCCESS;
                    // serverId is set back to -1 before saving, so the saved copy no longer
                    // carries its earlier server id.
                    loadMessage.serverId = -1;
                    MessageRecords.updateMessage(loadMessage, message.localId);
                    new OutgoingMessageSender();
                    OutgoingMessageSender.processOutgoing(message.localId);
                }
            }
        }
    }
}
