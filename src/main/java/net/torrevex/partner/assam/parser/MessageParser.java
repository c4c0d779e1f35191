package net.torrevex.partner.assam.parser;

import java.util.Vector;

import net.torrevex.partner.assam.attachments.AttachmentTypes;
import net.torrevex.partner.assam.messaging.GroupResponseHandler;
import net.torrevex.partner.assam.model.Attachment;
import net.torrevex.partner.assam.model.Attachment2;
import net.torrevex.partner.assam.model.Folder;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.util.ThreadIdGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a message header pushed by the server ({"header":{...}}) into a Mailbox: the message
 * columns, the recipients with their read/ack/deleted states, the attachments and the body.
 */
public final class MessageParser {

	/**
	 * A header for a message not yet stored. Returns an empty Mailbox when the text cannot be read.
	 */
	public final Mailbox parseMessage(String json, String selfId) {
		return parseHeader(json, selfId);
	}

	/**
	 * The folder comes from the header; without one it is "sent" for our own messages and "inbox"
	 * for the others.
	 */
	public final Mailbox parseHeader(String json, String selfId) {
		Mailbox mailbox = new Mailbox();
		Message message = mailbox.message;
		try {
			JSONObject header = header(json);

			message.serverId = Integer.parseInt(header.getString("id"));
			message.senderId = header.optString("from", "");
			message.kind = header.optInt("type", Mailbox.TYPE_TEXT);
			message.version = header.optString("version", "V1");
			String folder = header.optString("folder", "");
			if (folder.equals("")) {
				folder = message.senderId.equals(selfId) ? Mailbox.FOLDER_SENT : Mailbox.FOLDER_INBOX;
			}
			message.body = folder;
			mailbox.currentFolder = folder;

			JSONObject subject = header.optJSONObject("subject");
			if (subject != null) {
				message.subject = subject.optString("title", "");
			}
			JSONObject control = header.optJSONObject("control_parameters");
			if (control != null) {
				message.priority = control.optInt("priority", message.priority);
				message.restricted = control.optInt("restricted", message.restricted);
				message.ack = control.optInt("ack", message.ack);
				message.expiryMinutes = control.optInt("expiry_minutes", message.expiryMinutes);
				message.scheduleTime = control.optLong("schedule_time", message.scheduleTime);
				message.bodyPartCount = control.optInt("parts", 2);
			}
			// a received message has passed every sending stage
			message.sendStatus = message.bodyPartCount;
			message.rank = header.optInt("rank", 0);
			message.setTimestamp(GroupResponseHandler.parseTimestamp(header.optString("creation_timestamp")));
			message.modified = GroupResponseHandler.parseTimestamp(header.optString("last_update_timestamp"));
			Object clientParams = header.opt("client_params");
			if (clientParams instanceof JSONObject) {
				message.clientParams = clientParams.toString();
			}

			Vector<String> recipientIds = new Vector<String>();
			JSONArray recipients = header.optJSONArray("recipients");
			if (recipients != null) {
				for (int i = 0; i < recipients.length(); i++) {
					JSONObject r = recipients.getJSONObject(i);
					Attachment2 recipient = new Attachment2(mailbox);
					recipient.cashewnutId = r.getString("cashew_id");
					recipient.readStatus = r.optInt("read", Mailbox.STATE_READ);
					recipient.ackStatus = r.optInt("ack", Mailbox.STATE_NONE);
					recipient.deleteStatus = r.optInt("deleted", 0);
					mailbox.recipients.addElement(recipient);
					recipientIds.add(recipient.cashewnutId);
				}
			} else {
				JSONArray to = header.optJSONArray("to");
				for (int i = 0; to != null && i < to.length(); i++) {
					Attachment2 recipient = new Attachment2(mailbox);
					recipient.cashewnutId = to.getString(i);
					recipient.readStatus = Mailbox.STATE_READ;
					recipient.ackStatus = Mailbox.STATE_NONE;
					mailbox.recipients.addElement(recipient);
					recipientIds.add(recipient.cashewnutId);
				}
			}

			// A group message is filed and keyed under its group id; a direct one under the same
			// thread id its sender computed from the participants.
			String groupId = header.optString("group_id", "");
			if (message.version.equals("V2") && !groupId.equals("")) {
				message.threadId = groupId;
				message.groupId = groupId;
				message.to = groupId;
			} else {
				message.threadId = ThreadIdGenerator.generate(message.senderId, recipientIds);
			}

			JSONArray attachments = header.optJSONArray("attachments");
			for (int i = 0; attachments != null && i < attachments.length(); i++) {
				JSONObject a = attachments.getJSONObject(i);
				Attachment attachment = new Attachment(mailbox);
				attachment.name = a.optString("attachment_name", "");
				attachment.type = AttachmentTypes.getMimeType(attachment.name);
				attachment.size = Integer.parseInt(a.optString("size", "0"));
				attachment.padding = Integer.parseInt(a.optString("padding", "0"));
				// the server's file name, to download the encrypted copy by
				attachment.originalPath = a.optString("uploaded_file_name", "");
				attachment.path = "";
				mailbox.attachments.addElement(attachment);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mailbox;
	}

	/**
	 * Puts the body (the sender's Base64 ciphertext) into the mailbox's folder and returns it, or
	 * null when the header has none.
	 */
	public static Folder parseFolder(String json, Mailbox mailbox, String serverId) {
		try {
			JSONObject subject = header(json).optJSONObject("subject");
			if (subject == null || !subject.has("content")) {
				return null;
			}
			Folder folder = mailbox.body;
			folder.serverId = serverId;
			folder.text = subject.getString("content");
			return folder;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The header's last update time ("yyyy-MM-dd HH:mm:ss"), else its creation time, else "".
	 */
	public static String parseSyncTime(String json) {
		try {
			JSONObject header = header(json);
			if (header.has("last_update_timestamp")) {
				return header.getString("last_update_timestamp");
			}
			return header.optString("creation_timestamp", "");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	// The "header" object, or the message itself when it has none (contact status updates).
	private static JSONObject header(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		JSONObject header = root.optJSONObject("header");
		return header != null ? header : root;
	}
}
