package net.torrevex.partner.assam.attachment;

import java.util.UUID;
import java.util.Vector;

import net.torrevex.partner.assam.model.Attachment;
import net.torrevex.partner.assam.model.Attachment2;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.store.AttachmentFiles;
import net.torrevex.partner.assam.store.BodyFiles;
import net.torrevex.partner.assam.store.MessageRecords;
import net.torrevex.partner.assam.store.RecipientQueries;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the message-header command (cmd 8) for a stored outgoing message. The client_params it
 * sends are kept in message.clientParams, where the resend pass and the echo match look for them.
 */
public final class MailboxEncoder {

    public final String encode(Mailbox mailbox, String id) throws JSONException {
        Message msg = mailbox.message;

        JSONArray to = new JSONArray();
        if (!"V2".equals(msg.version)) {
            Vector<String> recipients = new Vector<String>();
            for (Attachment2 recipient : mailbox.recipients)
                recipients.add(recipient.cashewnutId);
            if (recipients.isEmpty())
                recipients = RecipientQueries.getGroupMembers(msg.localId);
            for (String recipient : recipients)
                to.put(recipient);
        }

        JSONObject subject = new JSONObject();
        subject.put("title", msg.subject);
        // The body as stored (encrypted text); the receiver stores it as it comes.
        subject.put("content", BodyFiles.loadBody(msg.localId));

        JSONObject control = new JSONObject();
        control.put("priority", msg.priority);
        control.put("restricted", msg.restricted);
        control.put("ack", msg.ack);
        control.put("expiry_minutes", msg.expiryMinutes);
        control.put("schedule_time", msg.scheduleTime);
        control.put("parts", msg.bodyPartCount);

        JSONArray attachments = new JSONArray();
        // A bundle loaded back from the store holds attachment ids here, a new one the attachments.
        Vector stored = mailbox.attachments;
        for (int i = 0; i < stored.size(); i++) {
            Object item = stored.elementAt(i);
            Attachment attachment = item instanceof Attachment ? (Attachment) item
                    : AttachmentFiles.loadAttachment(Integer.parseInt("" + item));
            JSONObject entry = new JSONObject();
            entry.put("attachment_name", String.valueOf(attachment.name));
            entry.put("size", String.valueOf(attachment.size));
            entry.put("padding", String.valueOf(attachment.padding));
            attachments.put(entry);
        }

        // Reused when the header is sent again, so the server can tell it is the same message.
        if (msg.clientParams == null || msg.clientParams.trim().equals("")) {
            JSONObject clientParams = new JSONObject();
            clientParams.put("id", UUID.randomUUID().toString());
            msg.clientParams = clientParams.toString();
            MessageRecords.updateMessage(msg, msg.localId);
        }

        JSONObject header = new JSONObject();
        header.put("id", "new");
        header.put("from", msg.senderId);
        header.put("to", to);
        if ("V2".equals(msg.version))
            header.put("group_id", msg.groupId);
        header.put("version", msg.version);
        header.put("type", msg.kind);
        header.put("subject", subject);
        header.put("control_parameters", control);
        header.put("attachments", attachments);
        header.put("client_params", new JSONObject(msg.clientParams));

        JSONObject data = new JSONObject();
        data.put("header", header);
        JSONObject command = new JSONObject();
        command.put("cmd", 8);
        command.put("data", data);
        return command.toString();
    }
}
