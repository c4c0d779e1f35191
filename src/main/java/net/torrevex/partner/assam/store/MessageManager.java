/*
 * Ties together the stores that hold one message. saveMessageAll inserts the message row and,
 * using the new id, writes the body file, recipient rows and attachments. loadMessageBundle
 * rebuilds a Mailbox from the message row, recipient ids and attachment list. deleteMessage
 * removes recipients, the body, each attachment's file and any decrypted media copy, then the
 * attachment rows, and finally the message row. Errors are printed rather than thrown, and in
 * deleteMessage the nested tries let later steps run after a failed one.
 */
package net.torrevex.partner.assam.store;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import net.torrevex.partner.assam.model.Attachment;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.AttachmentMapper;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.database.RecipientMapper;
import net.torrevex.partner.assam.util.StorageUtils;

/**
 * MessageManager is responsible for managing the message records associated with the system. 
 */
public final class MessageManager {
	
	public static int saveMessageAll(Mailbox msgBundle) {
        int messageId = -1;

        try {
            // A result of -1 skips the body, recipient and attachment writes. Otherwise the id
            // goes into message.localId first, so the bundle carries it. The id is returned even
            // if a later write fails.
            messageId = MessageRecords.saveMessage(msgBundle);
            if (messageId != -1) {
            	msgBundle.message.localId = messageId;
                BodyFiles bodyFiles = new BodyFiles();
                bodyFiles.saveBody(msgBundle, messageId, false);
                RecipientQueries.insertRecipients(msgBundle, messageId);
                AttachmentFiles.saveAttachments(msgBundle, messageId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return messageId;
    }
	
	public static Mailbox loadMessageBundle(int messageId) {
        Mailbox b = null;
        try {
            b = new Mailbox();
            b.message = MessageRecords.loadMessage(messageId, true);
            
            b.selectedIds = RecipientQueries.getMessageIds(messageId);
            
            // attachments is replaced only when the lookup gives a non-null vector. Any exception
            // makes the whole result null.
            if (AttachmentFiles.loadAttachments(messageId) != null) {
            	b.attachments = AttachmentFiles.loadAttachments(messageId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            b = null;
        }
        return b;
     }

    public static boolean deleteMessage(Message message) {
        try {
            MessageDatabase db = MessageDatabase.getInstance();
            // A message with no stored row is left alone, and true is returned whether or not
            // anything was deleted.
            boolean found = db.getMessage(message.localId, true) != null;
            if (found) {
                int id = message.localId;
                RecipientMapper.getInstance().database.delete("recipient", "message_id = ?", new String[]{String.valueOf(id)});
                BodyFiles.deleteBody(message.localId);

                try {
                	Attachment temp;
                	Vector v = AttachmentFiles.loadAttachments(message.localId);
                	if (v != null) {
                		
                		for (int i = 0; i < v.size(); i++) {
                			// parseInt throws unless an element's string form is an integer. That
                			// ends the loop through the outer catch, so no later attachment is
                			// handled.
                			int attachmentId = Integer.parseInt("" + v.elementAt(i));
                			temp = AttachmentFiles.loadAttachment(attachmentId);
                			if (temp != null && temp.path != null && !temp.path.trim().equals("")) {
                				try {
                					File f = new File(temp.path);
                					if (f.exists()) {
                						f.delete();
                					}
                				} catch (Exception e) {
                					e.printStackTrace();
                				}
                				
                				// Media copies are only looked for when the sender differs from
                				// this account's cashewnutId, compared ignoring case, and
                				// expiryMinutes is zero or more.
                				String username = AccountMapper.getInstance().getAccount().cashewnutId;
                				// Also remove the decrypted media copy of a received attachment
                				if (message.expiryMinutes >= 0 && !message.senderId.equalsIgnoreCase(username)) {
                					try {
                						String name="";
                						String pathName =  "";
                						
                						// The name joins localId, loop index and attachment name,
                						// so message 12, index 0 and photo.jpg give 12_0_photo.jpg
                						// in the Media directory.
                						name = message.localId + "_" + i;
                						name = name + "_" + temp.name;
                						String mediaDir = StorageUtils.ensureDirectory("Media");
                						pathName = mediaDir + name;
                						File f = new File(pathName);
                						// The canonical containment check stops a name from the
                						// record from deleting a file outside mediaDir.
                						if (isWithin(mediaDir, f) && f.exists()) {
                							f.delete();
                						} 
                					} 
                					catch (Exception e) {
                						e.printStackTrace();
                					}
                				}
                			}
                		}
                	}
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    AttachmentMapper mapper = AttachmentMapper.getInstance();
                    // Attachment rows are deleted only after the file loop, which needs them to
                    // find the paths. The message row is deleted last.
                    mapper.database.delete("attachment", "message_id = ?", new String[]{String.valueOf(message.localId)});
                } catch (Exception e) {
                    e.printStackTrace();
                }

                db.database.delete("message", "message_id = ?", new String[]{String.valueOf(message.localId)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Same test as AttachmentFiles.isWithin: it compares canonical paths with a trailing
     * separator, so a sibling directory sharing the prefix does not match.
     */
    private static boolean isWithin(String base, File file) throws IOException {
        String root = new File(base).getCanonicalPath();
        if (!root.endsWith(File.separator)) {
            root += File.separator;
        }
        return file.getCanonicalPath().startsWith(root);
    }
}
