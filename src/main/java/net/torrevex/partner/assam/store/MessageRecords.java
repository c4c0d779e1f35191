/*
 * Forwards message inserts, lookups and updates to MessageDatabase.
 */
package net.torrevex.partner.assam.store;

import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.database.MessageDatabase;

/**
 * MessageRecords is responsible for managing the message records in the database.
 */
public final class MessageRecords {
	
	public static int saveMessage(Mailbox mailbox) {
        // Casts the database's long id to int; MessageManager.saveMessageAll treats -1 as a failed
        // insert. Exceptions pass to the caller here and in updateMessage.
        return (int) MessageDatabase.getInstance().insertMessage(mailbox.message);
    }
	
	public static Message loadMessage(int id, boolean addressesOnly) {
        Message res = null;
        try {
            // Only loadMessage catches exceptions, returning null for them.
            res = MessageDatabase.getInstance().getMessage(id, addressesOnly);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static void updateMessage(Message message, int oldId) {
        MessageDatabase.getInstance().updateMessage(message, oldId);
    }
}
