package net.torrevex.partner.assam.account;

import java.util.HashMap;
import java.util.List;

import net.torrevex.partner.assam.activities.list.MessageScheduler;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.store.MessageRecords;
import net.torrevex.partner.assam.database.MessageDatabase;

/**
 * Sorts messages from one group. Those with serverId at or below 0 are sent now. The rest get a
 * rank by folder, are saved, and are recorded in a status map.
 */
final class ItemLoaderThread extends Thread {
    final ChatsFragment owner;
    final String query;

   ItemLoaderThread(ChatsFragment chatsFragment, String string) {
        super();
        this.owner = chatsFragment;
        this.query = string;
    }

    @Override
    public final void run() {
        String folder;
        List<Message> messages = MessageDatabase.getInstance().getMessagesByGroup(this.query);
        HashMap<Integer, String> queue = new HashMap<>();
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.get(i);
            // Messages whose subject is the current user's id are treated as sent; all others as
            // inbox.
            if (!this.owner.currentUserId.equals(message.senderId)) {
                folder = Mailbox.FOLDER_INBOX;
            } else {
                folder = Mailbox.FOLDER_SENT;
            }
            if (message.serverId <= 0) {
                MessageScheduler.deleteMessage(message);
            } else {
                if (folder.equals(Mailbox.FOLDER_INBOX)) {
                    message.rank = Mailbox.STATE_FAILED;
                } else {
                    message.rank = Mailbox.STATE_SENT;
                }
                MessageRecords.updateMessage(message, message.localId);
                // Keyed by serverId, so two messages with the same serverId keep only the last
                // folder.
                queue.put(message.serverId, folder);
            }
        }
        // Runs once after the loop, even if the map is empty.
        MessageScheduler.applyStatusMap(queue);
    }
}
