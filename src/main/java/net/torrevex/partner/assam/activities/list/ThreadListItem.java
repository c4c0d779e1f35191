package net.torrevex.partner.assam.activities.list;

import android.content.Context;

import java.util.ArrayList;
import java.util.Vector;

import net.torrevex.partner.assam.adapter.ConversationListAdapter;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.database.RecipientMapper;
import net.torrevex.partner.assam.model.Attachment;
import net.torrevex.partner.assam.model.Attachment2;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.store.AttachmentFiles;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.StorageUtils;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * One row of a message list: a thread in the Chats tab (its newest message) or a message in a
 * conversation. name is the message's folder ("inbox" = received); contacts are the other
 * participants (sender and recipients without the current user), contact the sender.
 */
public class ThreadListItem {
    public Message thread;
    public String name = "";
    public String title = "";
    public Attachment bubble;
    public Vector<Attachment2> recipients = new Vector<Attachment2>();
    public long sortTime;
    public int unreadCount;
    public ArrayList<Contact> contacts = new ArrayList<Contact>();
    public Contact contact;
    public Listing group;

    public ThreadListItem() {
    }

    public ThreadListItem(Message message, String currentUserId, Context context) {
        this.thread = message;
        this.name = message.body;
        this.sortTime = message.timestamp;
        this.recipients = loadRecipients(message);
        if (message.bodyPartCount > 2) {
            this.bubble = loadBubble(message);
        }
        this.contact = findContact(message.senderId);
        Vector<String> ids = new Vector<String>();
        if (!message.senderId.equals(currentUserId)) {
            ids.add(message.senderId);
        }
        for (int i = 0; i < this.recipients.size(); i++) {
            String id = this.recipients.get(i).cashewnutId;
            if (id != null && !id.equals(currentUserId) && !ids.contains(id)) {
                ids.add(id);
            }
        }
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            Contact c = findContact(ids.get(i));
            this.contacts.add(c);
            names.append(i > 0 ? ", " : "").append(displayName(c));
        }
        if (ConversationListAdapter.isGroupId(message.groupId)) {
            this.group = StorageUtils.lookupEntry(message.groupId);
            this.title = this.group != null ? StringEscapeUtils.unescapeJava(this.group.title) : message.groupId;
        } else {
            this.title = names.length() > 0 ? names.toString() : displayName(this.contact);
        }
    }

    static Contact findContact(String cashewnutId) {
        Contact c = ContactMapper.getInstance().getContact(cashewnutId);
        c.cashewnutId = cashewnutId;
        return c;
    }

    /**
     * The stored name, or the Cashew ID when the contact has none.
     */
    public static String displayName(Contact c) {
        return c.firstName != null && c.firstName.trim().length() > 0 ? c.firstName : c.cashewnutId;
    }

    /**
     * The first attachment of the message, or null.
     */
    public static Attachment loadBubble(Message message) {
        try {
            Vector ids = AttachmentFiles.loadAttachments(message.localId);
            if (ids != null && ids.size() > 0) {
                return AttachmentFiles.loadAttachment(((Integer) ids.get(0)).intValue());
            }
        } catch (Exception e) {
            DebugLog.log(e.getMessage());
        }
        return null;
    }

    /**
     * The recipient rows of the message (fileName = recipient id).
     */
    public static Vector<Attachment2> loadRecipients(Message message) {
        Vector<Attachment2> recipients = RecipientMapper.getInstance().getRecipientsByMessageId(message.localId);
        return recipients != null ? recipients : new Vector<Attachment2>();
    }
}
