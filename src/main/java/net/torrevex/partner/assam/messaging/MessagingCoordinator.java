/*
 * Builds outgoing Mailbox bundles from recipients, text, files and stored settings, and sends
 * contact requests, group actions and messages to the server. The private constructor, run once by
 * getInstance, creates the reply handlers held in static fields. sendContact and sendGroup store
 * each request under a fresh dispatcher id in the matching handler's map before publishing, so the
 * reply can be tied back to it. buildMessage sets bodyPartCount, which OutgoingMessageSender later
 * compares with sendStatus to pick the next stage.
 */
package net.torrevex.partner.assam.messaging;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.attachment.GroupPayloadBuilder;
import net.torrevex.partner.assam.attachments.AttachmentTypes;
import net.torrevex.partner.assam.contacts.ContactAckHandler;
import net.torrevex.partner.assam.contacts.json.MessageJsonWriter;
import net.torrevex.partner.assam.contacts.model.ContactRequest;
import net.torrevex.partner.assam.model.Attachment;
import net.torrevex.partner.assam.model.Attachment2;
import net.torrevex.partner.assam.model.Folder;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.model.Notice;
import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.store.SettingsStore;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.StorageUtils;
import net.torrevex.partner.assam.util.ThreadIdGenerator;

public final class MessagingCoordinator {
	/**
	 * Null until getInstance has created the singleton, as are the other handler fields below.
	 */
	private  static ServerAckHandler ackHandler = null;
	private  static MessageIdHandler responseHandler = null;
	private  static AttachmentResponseHandler receiptHandler = null;
	public static MessagingCoordinator instance = null;
	private  static GroupResponseHandler groupRegistry = null;
	private static ContactAckHandler contactSyncer = null;

	private MessagingCoordinator() {
		ackHandler = new ServerAckHandler();
		responseHandler = new MessageIdHandler();
		receiptHandler = new AttachmentResponseHandler();
		groupRegistry = new GroupResponseHandler();
		contactSyncer = new ContactAckHandler();
	}

	/**
	 * Trims, then strips one leading and one trailing comma before splitting, so " a,b, " becomes
	 * "a,b"; input with no comma comes back as a single entry, even when empty.
	 */
	public static Vector<String> splitRecipients(String sentTo) {
        try{
            sentTo = sentTo.trim();
            if(sentTo.indexOf(",")==-1){
                Vector<String> v = new Vector<>();
                v.add(sentTo); return v;
            }
            if(sentTo.endsWith(","))
                sentTo = sentTo.substring(0, sentTo.length()-1);
            if(sentTo.startsWith(","))
                sentTo = sentTo.substring(1, sentTo.length());
        }catch(Exception e){
            e.printStackTrace();
        }
         return StorageUtils.splitToVector(sentTo, ",");
    }

    public static ContactRequest buildContact(String sender, String recipient, String keyOrAvatar, String displayName, boolean imported){
		ContactRequest contact = new ContactRequest();
		// The username comes from the stored user account, and the comment joins it with a
		// localized string.
		String userName = UserAccount.getInstance().loadUser().username;
		String comment = userName + " " + CashewnutApplication.application.getString(R.string.contact_comment);
		contact.count = ContactRequest.STATE_SENT;
		contact.comments = comment;
		contact.flags = ContactRequest.STATE_NONE;
		contact.contactType = ContactRequest.STATE_ACCEPTED;
		contact.sender = sender;
		contact.recipient = recipient;
		contact.createdTime = System.currentTimeMillis();
		contact.updatedTime = System.currentTimeMillis();

		contact.displayName = displayName;
		// imported decides which field keyOrAvatar fills: key for imported contacts, avatarUrl
		// otherwise.
		if(imported)
			contact.key = keyOrAvatar;
		else
			contact.avatarUrl = keyOrAvatar;
		return contact;
	}

	/**
	 * A text message with its files, under the stored settings' restriction, acknowledgement and
	 * expiry; the priority is the given one, or the settings' when it is negative.
	 */
	public static Mailbox buildTextMessage(String threadId, String sentTo, String text, HashMap<String, String> files, int priority, long scheduleTime) {
		Settings2 s = SettingsStore.loadSettings();
		Notice notice = new Notice();
		// For example, priority -1 with no stored settings gives "3", while priority 0 is kept as
		// "0".
		notice.priority = String.valueOf(priority >= 0 ? priority : (s != null ? s.priority : 3));
		notice.restricted = String.valueOf(s != null ? s.restricted : -1);
		notice.ack = String.valueOf(s != null ? s.ack : -1);
		// Expiry is taken only when expiryStatus is positive; with it at 0 the message gets -1.
		notice.expiryMinutes = String.valueOf(s != null && s.expiryStatus > 0 ? s.expiryMinutes : -1);
		notice.scheduleTime = scheduleTime;
		// No sender name is passed, so subject ends up empty.
		Mailbox mailbox = buildMessage(threadId, sentTo, "", text, files, notice);
		mailbox.selectedIndex = Mailbox.TYPE_TEXT;
		return mailbox;
	}

	public static Mailbox buildMessage(String threadId, String sentTo, String sentFrom, String attachments, HashMap<String, String> contacts, Notice notice){
		Mailbox request    = new Mailbox();
		Message message     = request.message;
		Folder folder       = request.body;

		message.serverId = -1;
		message.kind       = Mailbox.TYPE_TEXT;
		message.body       = Mailbox.FOLDER_SENT;
		message.sendStatus    = Mailbox.RESULT_SUCCESS;
		message.setTimestamp(System.currentTimeMillis());
		message.modified   = System.currentTimeMillis();
		// An empty text is stored as three spaces, so the body text is never empty.
		if(!attachments.equals("")){
			folder.text      = attachments;
		} else {
			folder.text     = "   ";
		}
		// The notice values are strings and are parsed here; a non-numeric one throws
		// NumberFormatException out of this method.
		message.priority      = Integer.parseInt(notice.priority);
        message.restricted   = Integer.parseInt(notice.restricted);
		message.ack      = Integer.parseInt(notice.ack);
		message.expiryMinutes    = Integer.parseInt(notice.expiryMinutes);
		message.scheduleTime     = notice.scheduleTime;
		message.senderId    = threadId;
		message.subject     = sentFrom;
		message.fromThisDevice  = 2;

		// A "grp_" or "GRP_" prefix marks a group; the group id doubles as threadId, and no
		// recipient entries are added.
		if (sentTo.startsWith("grp_")||sentTo.startsWith("GRP_")) {
			//sets format of payload for compose message, V2 for groups
			message.version   = "V2";
			message.threadId     = sentTo;
			message.groupId    = sentTo;

		} else {
			message.version = "V1"; //PROTOCOL V1
			// Each entry such as "Name <id>" is reduced to the part inside the angle brackets by
			// extractAddress.
			Vector<String> recipients = splitRecipients(sentTo);
			for(int i=0;i<recipients.size();i++) {
				String thread    = recipients.elementAt(i);
				thread       = MessagingCoordinator.extractAddress(thread);
				// Entries with no usable address are skipped, though the full list is still joined
				// into threadId.
				if(thread==null || thread.equals("")) continue;
				Attachment2 recipient = new Attachment2(request);
				recipient.cashewnutId = thread;
				recipient.ackStatus   = Mailbox.STATE_NONE;
				recipient.readStatus    = Mailbox.STATE_READ;
				request.recipients.addElement(recipient);
			}
			message.threadId       = ThreadIdGenerator.generate(threadId, recipients);
		}

		// Each file becomes one attachment, and bodyPartCount is 2 plus the number of files: three
		// files give 5, none gives 2.
		if(contacts.size()>0) {
			int msgIndex = 2;
			for(Map.Entry<String, String> entry : contacts.entrySet()) {
				String msgFile = entry.getKey();
                String source = entry.getValue();
                int oid = 0;
                String path = source.toString();
                if(path.startsWith("file://")) {
                    // Padding brings the file length up to a multiple of 16: a 100-byte file gives
                    // 16 - 4 = 12, and a 96-byte file gives 16, which is turned into 0.
                    oid = (int)(16L - (new File(path.substring(7)).length() % 16L));
                    if (oid == 16) oid = 0;
                }
                long fileSize = 0L;
                String mimeType;
                try{
                    fileSize  = new File(path.startsWith("file://") ? path.substring(7) : source).length();
                    // Recomputed from the stripped path, so this value matches the one above.
                    oid       = (int)(16L - (fileSize % 16L));
                    if(oid==16) oid = 0;
                    // The MIME type is looked up from the unstripped source; a failure leaves the
                    // type empty and keeps whatever size was already read.
                    mimeType = AttachmentTypes.getMimeType(source);
                }catch(Exception e){
                    e.printStackTrace();
                    mimeType = "";
                }

				Attachment msgObj  = new Attachment(request);
				msgObj.name       = msgFile;
				msgObj.path       = source;
				msgObj.originalPath = source;
				msgObj.size       = (int) fileSize;
				msgObj.padding    = oid;
                msgObj.type       = mimeType;
				request.attachments.addElement(msgObj);
				msgIndex++;
			}
			// This count lines up with the stage numbers processOutgoing uses, where attachments
			// start at stage 2.
			message.bodyPartCount = msgIndex;
		} else {
			message.bodyPartCount = 2;
		}
        return request;
	}

	//first call creates instance , subsequent calls use it
	public static MessagingCoordinator getInstance() {
		if (instance == null) {
			instance = new MessagingCoordinator();
		}
		return instance;
	}

	//extract phone number or email address
	public static String extractAddress(String script) {
		// Without "<" the input is returned as is; "Ann <123>" gives "123".
		String address = script;
		try {
            //address could be wrapped in angle brackets
			if(script.indexOf("<")!=-1)
			    address = script.substring(script.indexOf("<")+1, script.indexOf(">"));
		} catch (Exception e) {
			e.printStackTrace();
			// A "<" with no later ">", or a null input, throws inside the try and yields an empty
			// address, which buildMessage then skips.
			address = "";
		}
		return address;
	}

	//returns the message header acknowledgement handler
	public static ServerAckHandler getAckHandler() {
		return ackHandler;
	}

	//talks to server via publisher
	public final synchronized void sendContact(ContactRequest o, int key) {

		 // contactSyncer is set by the constructor, which has run because this is an instance
		 // method.
		 ContactAckHandler handler = contactSyncer;
		 // Offline, the method returns without registering or sending anything.
		 if(CashewnutApplication.isNetworkConnected()) {
			 try {
				 String id = "contact-" + ResponseDispatcher.getInstance().nextId();
				 String data = MessageJsonWriter.toJson(o);
				 System.out.println("data="+data);
				 // The id is registered before publishing, so ContactAckHandler can match the
				 // reply to the stored contact key.
				 handler.messageIds.put(id, key);
				 ResponseDispatcher.getInstance().send(data, id, 0, null);
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		 }
     }

	public final synchronized void sendGroup(Listing o) {
	   GroupResponseHandler handler = groupRegistry;
	   // Unlike sendContact, there is no network check here.
	   String id = "group-" + ResponseDispatcher.getInstance().nextId();
	   String data = "";
	   // An unknown action leaves data empty, but it is still registered and published.
	   switch(o.action) {
          case 0:
         	try {
         	      data = new GroupPayloadBuilder().groupCreate(o, id);
         	} catch (Exception e) {
         		e.printStackTrace();
			}
        	 break;
          case 1:
           	 try {
       	          data = new GroupPayloadBuilder().groupLookup(o.groupId);
           	} catch (Exception e) {
           		e.printStackTrace();
			}
        	 break;
          case 2:
           	 try {
       	          data = new GroupPayloadBuilder().groupInvite(o, id);
           	} catch (Exception e) {
           		e.printStackTrace();
			}
        	 break;
          case 3:
           	 try {
       	          data = new GroupPayloadBuilder().groupRemove(o, id);
           	} catch (Exception e) {
           		e.printStackTrace();
			}
        	 break;
          case 4:
        	try {
        	      data = new GroupPayloadBuilder().groupUpdate(o, id);
        	} catch (Exception e) {
        		e.printStackTrace();
			}
       	 break;
          case 5:
        	try {
        	      data = new GroupPayloadBuilder().groupRename(o, id);
        	} catch (Exception e) {
        		e.printStackTrace();
			}
       	 break;
          case 6:
           	 try {
       	      data = new GroupPayloadBuilder().groupSetAdmin(o, id, true);
           	} catch (Exception e) {
           		e.printStackTrace();
			}
        	 break;
          case 7:
           	 try {
       	      data = new GroupPayloadBuilder().groupSetAdmin(o, id, false);
           	} catch (Exception e) {
           		e.printStackTrace();
			}
        	 break;
          case 8:
           	 try {
       	      data = new GroupPayloadBuilder().groupSetMuted(o, id, false);
           	} catch (Exception e) {
           		e.printStackTrace();
			}
        	 break;
          case 9:
          	 try {
       	      data = new GroupPayloadBuilder().groupSetMuted(o, id, true);
           	} catch (Exception e) {
           		e.printStackTrace();
			}
        	 break;
          case 10:
        	try {
        	      data = new GroupPayloadBuilder().groupSetPhoto(o, id);
        	} catch (Exception e) {
        		e.printStackTrace();
			}
       	 break;
          case 11:
            	 try {
        	      data = new GroupPayloadBuilder().groupLeave(o, id);
            	} catch (Exception e) {
            		e.printStackTrace();
 			}
         	 break;
       }
	   // A builder exception also leaves data empty, and that empty payload is registered and sent
	   // the same way.
	   System.out.println("Sending Data: "+ data);
	   // The Listing is stored under the id before sending, so GroupResponseHandler gets it back
	   // along with the reply.
	   handler.pendingGroups.put(id, o);
	   // Type 2 publishes the data only, like type 0.
	   ResponseDispatcher.getInstance().send(data, id, 2, null);
    }

	public final synchronized void sendMessage(Mailbox request)
	   {
		   // A new sender is made for each call; the save runs under this lock, while the upload
		   // runs later on a SendThread.
		   OutgoingMessageSender messageSender = new OutgoingMessageSender();
		   messageSender.sendMessage(request);
	   }

}
