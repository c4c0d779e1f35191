/*
 * Handles cashew_header payloads from the bus. Each payload carries a header whose id is the
 * server message id. When no local row has that id, the header is either matched to a locally
 * pending send through client_params, which is then marked delivered and removed from the resend
 * queue, or stored as a new incoming message with its recipients, attachments and body. When a row
 * exists, its recipients' read and ack states are refreshed. After each header, the latest sync
 * time is kept in preferences. Missing group details, contacts without a first name, notifications
 * and auto responses are handled as follow-ups to new messages.
 */
package net.torrevex.partner.assam.callback;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.ResendQueue;
import net.torrevex.partner.assam.activities.list.MessageScheduler;
import net.torrevex.partner.assam.connection.ContactSender;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Attachment2;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.model.Folder;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.model.Token;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.parser.MessageParser;
import net.torrevex.partner.assam.store.AttachmentFiles;
import net.torrevex.partner.assam.store.BodyFiles;
import net.torrevex.partner.assam.store.MessageManager;
import net.torrevex.partner.assam.store.MessageRecords;
import net.torrevex.partner.assam.store.RecipientQueries;
import net.torrevex.partner.assam.store.SettingsStore;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.AutoResponseMapper;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.database.RecipientMapper;
import net.torrevex.partner.assam.preferences.PreferencesManager;

import org.json.JSONObject;

/**
 * 消息头部数据处理器
 */
public final class HeaderMessageHandler implements MessageListener {
    /**
     * onMessage handles only this key and ignores every other one.
     */
    public static String cashewHeaderKey = "cashew_header";
    public static String welcomeMessageKey = "cashew_welcome_message";


    private HashMap<String, String> cache = new HashMap<String, String>();
    /**
     * The current user's id. It tells the user's own sends and own recipient entries apart from
     * other people's.
     */
    private String ownCashewId = "";
    UserAccount userAccount = null;
    UserProfile profile = null;
    String profileId = null;
    String profileName = null;
    /**
     * Used by unsubscribeIfEmpty to look up participants by id.
     */
    ContactMapper parser = null;

    /**
     * The profile and contact mapper are loaded before the try block, so a failure there stops
     * construction. A failure inside the try leaves ownCashewId as "", and the welcome checks
     * then compare against the empty string.
     */
    public HeaderMessageHandler() {
        userAccount = UserAccount.getInstance();
        profile = UserAccount.loadUser();
        profileId = profile.username;
        profileName = profile.username;

        parser = ContactMapper.getInstance();
        try {
            EventBus.getInstance().addListener(this);
            ownCashewId = AccountMapper.getInstance().getAccount().cashewnutId;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored sync time text. If none is stored or preferences cannot be read, it
     * returns "". onMessage only ever moves this value forward.
     */
    public static String getLastMessageSyncTime() {
        String formattedDate = "";
        try {
            formattedDate = PreferencesManager.getInstance(CashewnutApplication.application).store.getString("lastMessageSyncTime", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * The parsed message is dropped if it is a welcome message.
     */
    private void handleNewMessage(String jsonMessage) {

        // Parsing is done relative to ownCashewId, the same id isWelcomeMessage and the recipient
        // checks compare against.
        Mailbox m = new MessageParser().parseMessage(jsonMessage, ownCashewId);
        if (isWelcomeMessage(m) || isAlreadyCached(m)) {
            return;
        }
        // saveMessage returns the new local id, or -1 when nothing was stored, in which case no
        // further step runs. The id then keys the recipient, attachment and body rows.
        int status = MessageRecords.saveMessage(m);

        if (status != -1) {
            Message message = null;
            try {
                message = m.message;
                BodyFiles bodies = new BodyFiles();
                RecipientQueries.insertRecipients(m, status);
                AttachmentFiles.saveAttachments(m, status);
                // The body is saved only when a folder part can be parsed from the payload. Image
                // messages pass false as the last flag, and all other kinds pass true.
                Folder attach = MessageParser.parseFolder(jsonMessage, m, "" + m.message.serverId);
                if (attach != null) {
                    attach.messageId = status;
                    // 保存信息体
                    if (message.kind == Mailbox.TYPE_IMAGE) {
                        bodies.saveBody(m, status, false);
                    } else {
                        bodies.saveBody(m, status, true);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The stored id is set on the message before the follow-ups, so unsubscribeIfEmpty and
            // the posted event see the row's local id.
            message.localId = status;
            fetchGroupConfigIfNeeded(message);
            try {
                // A positive scheduleTime means a scheduled message. It is handed to MessageScheduler,
                // and notification, contact lookup and the RECEIVED event are skipped for now.
                if (message.scheduleTime > 0) {
                    MessageScheduler.getInstance();
                    MessageScheduler.putScheduledTime(status, message.scheduleTime);
                } else {
                    // Shows a notification first. unsubscribeIfEmpty then queues contact lookups
                    // for unnamed participants before the new-message event is posted.
                    saveAttachments(m);
                    unsubscribeIfEmpty(message);
                    net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.EVENT_NEW_MESSAGE, new Object[]{message});
                    sendAutoResponse(message);
                }
            } catch (Exception lvsEx) {
                lvsEx.printStackTrace();
            }
        }
    }

    /**
     * With auto response on and a text set, a one-to-one message from another user is answered
     * with that text through the normal send path. A sender who got the current text already gets
     * no second reply; a changed text is sent once more.
     */
    private void sendAutoResponse(Message message) {
        Settings2 settings = SettingsStore.loadSettings();
        // A non-blank to field means a group message, the same test fetchGroupConfigIfNeeded uses.
        // Only one-to-one messages from someone else can get a reply.
        if (settings == null || settings.autoresponseStatus <= 0 || settings.autoresponseMessage == null
                || settings.autoresponseMessage.trim().equals("") || !message.to.trim().equals("")
                || message.senderId.equals(ownCashewId)) {
            return;
        }
        AutoResponseMapper responses = AutoResponseMapper.getInstance();
        boolean answeredBefore = false;
        // Scans every stored response. A record for this sender with the same text ends the
        // method. A record with different text marks the sender for an update instead of an
        // insert.
        for (Token response : responses.getAutoResponses()) {
            if (message.senderId.equals(response.recipientId)) {
                if (settings.autoresponseMessage.equals(response.message)) {
                    return;
                }
                answeredBefore = true;
            }
        }
        Mailbox reply = MessagingCoordinator.buildTextMessage(ownCashewId, message.senderId,
                settings.autoresponseMessage, new HashMap<String, String>(), -1, -1);
        MessagingCoordinator.getInstance().sendMessage(reply);
        // A localId of zero or less after sending means the reply was not stored. No response
        // record is then written, so the next message from that sender tries again.
        if (reply.message.localId <= 0) {
            return;
        }
        if (answeredBefore) {
            responses.updateAutoResponse(message.senderId, System.currentTimeMillis(), settings.autoresponseMessage);
        } else {
            responses.insertAutoResponse(message.senderId, System.currentTimeMillis(), settings.autoresponseMessage);
        }
    }

    /**
     * Refreshes delivery state for a message that is already stored, using the recipient list in a
     * later header.
     */
    private void applyHeaderUpdate(Message message, String jsonMessage) {
        // -1 is the marker for a message with no local row, and there is nothing to update for it.
        if (message.localId == -1) {
            return;
        }

        Mailbox m = new MessageParser().parseHeader(jsonMessage, ownCashewId);

        try {
            // A header that isWelcomeMessage flags deletes the stored copy, posts MESSAGE_DELETED
            // and stops. No recipient state is copied.
            if (isWelcomeMessage(m)) {
                MessageManager.deleteMessage(message);
                net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.MESSAGE_DELETED, new Object[]{message});
                fetchGroupConfigIfNeeded(message);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Inbox headers update only the user's own recipient row. Read and ack states are copied
        // only while the stored value is below STATE_UNREAD or STATE_SENDING respectively, so
        // states at or past those points are kept.
        if (m.currentFolder.equals(Mailbox.FOLDER_INBOX)) {
            try {
                Vector<Attachment2> attachments = m.recipients;
                Vector<Attachment2> savedAttachments = RecipientMapper.getInstance().getRecipientsByMessageId(message.localId);
                for (int a = 0; a < attachments.size(); a++) {
                    Attachment2 att = attachments.get(a);
                    for (int b = 0; b < savedAttachments.size(); b++) {
                        Attachment2 savedAtt = savedAttachments.get(b);
                        if (att.cashewnutId.equals(savedAtt.cashewnutId)) {
                            String ab = savedAtt.cashewnutId;
                            if (ab.equals(ownCashewId)) {
                                if (savedAtt.readStatus < Mailbox.STATE_UNREAD) {
                                    savedAtt.readStatus = att.readStatus;
                                }
                                if (savedAtt.ackStatus < Mailbox.STATE_SENDING) {
                                    savedAtt.ackStatus = att.ackStatus;
                                }
                                RecipientMapper.getInstance().updateStatus(savedAtt, savedAtt.localId);
                                // The inner scan stops at the user's own entry, and the outer loop
                                // goes on to the next incoming recipient.
                                break;
                            }
                        }
                    }
                }
                net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.EVENT_MESSAGE_DELIVERED, new Object[]{message});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (m.currentFolder.equals(Mailbox.FOLDER_SENT)) {
            try {
                Vector<Attachment2> attachments = m.recipients;
                Vector<Attachment2> savedAttachments = RecipientMapper.getInstance().getRecipientsByMessageId(message.localId);
                for (int a = 0; a < attachments.size(); a++) {
                    Attachment2 att = attachments.get(a);
                    for (int b = 0; b < savedAttachments.size(); b++) {
                        Attachment2 savedAtt = savedAttachments.get(b);
                        if (att.cashewnutId.equals(savedAtt.cashewnutId)) {
                            savedAtt.readStatus = att.readStatus;
                            savedAtt.ackStatus = att.ackStatus;
                            RecipientMapper.getInstance().updateStatus(savedAtt, savedAtt.localId);
                        }
                    }
                }
                // Posted whether or not any recipient row matched.
                net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.EVENT_MESSAGE_DELIVERED, new Object[]{message});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Our own sends are already matched by their client_params in onMessage, before this point.
    private static boolean isAlreadyCached(Mailbox m) {
        return false;
    }

    /**
     * A message with a blank to field has no group to check. For a group message, a blank title or
     * an empty or missing member list starts a GroupFetchTask on a new thread, but only while the
     * network is connected. Otherwise the group is checked again on a later message.
     */
    private void fetchGroupConfigIfNeeded(Message message) {
        try {
            String groupId = message.to;
            if (groupId == null || groupId.trim().equalsIgnoreCase("")) {
                return;
            }
            GroupStore gs = GroupStore.getInstance();
            Listing local = gs.getGroup(groupId, true);
            if (local.title.equals("") || local.members == null || local.members.length() == 0) {
                if (CashewnutApplication.isNetworkConnected()) {
                    new Thread(new GroupFetchTask(this, local, groupId)).start();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true for the user's own message with a positive rank, or for someone else's message
     * whose recipient entry for the user has a positive deleteStatus. handleNewMessage then drops
     * the message, and applyHeaderUpdate deletes its stored copy.
     */
    private boolean isWelcomeMessage(Mailbox mailbox) {
        if (mailbox.message.senderId.equals(ownCashewId)) {
            try {
                if (mailbox.message.rank > 0) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                Vector<Attachment2> attachments = mailbox.recipients;
                for (int a = 0; a < attachments.size(); a++) {
                    Attachment2 att = attachments.get(a);
                    if (att.cashewnutId.equals(ownCashewId)) {
                        if (att.deleteStatus > 0) {
                            return true;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Shows a message notification for each recipient entry that belongs to the user and has a
     * read status other than STATE_UNREAD. It writes nothing, and if the user appears twice the
     * notification is shown twice.
     */
    private void saveAttachments(Mailbox m) {
        try {
            if (ownCashewId == null) {
                ownCashewId = AccountMapper.getInstance().getAccount().cashewnutId;
            }
            Vector<Attachment2> attachments = m.recipients;
            for (int a = 0; a < attachments.size(); a++) {
                Attachment2 att = attachments.elementAt(a);
                if (ownCashewId.equals(att.cashewnutId)) {
                    if (att.readStatus != Mailbox.STATE_UNREAD) {
                        CashewnutApplication.getInstance().showMessageNotification(m);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onMessage(String key, String jsonMessage) {
        boolean matchingHeader = key.equals(cashewHeaderKey);
        try {
            if (matchingHeader) {
                JSONObject message = new JSONObject(jsonMessage);
                if (message.has("header")) {
                    JSONObject header = (JSONObject) message.get("header");
                    if (header.length() > 0) {
                        // The header id must parse as an int. A non-numeric id throws and drops
                        // the whole payload through the outer catch.
                        int serverGeneratedId = Integer.parseInt(header.getString("id"));
                        int att = serverGeneratedId;
                        Message message2 = MessageRecords.loadMessage(att, false);
                        if (message2 == null || message2.localId == -1) {
                            // An absent, null, blank or literal "null" client_params means there
                            // is no local counterpart to match, so the message is stored as new.
                            if (!header.has("client_params") || header.get("client_params") == null
                                    || header.get("client_params").toString().trim().equals("")
                                    || header.get("client_params").toString().trim().equals("null")) {
                                handleNewMessage(jsonMessage);
                            } else {
                                JSONObject params = (JSONObject) header.get("client_params");
                                Message matching = null;
                                String query = "select * from  message  where client_params  =  ";
                                // The params JSON is embedded as a quoted SQL literal with each
                                // single quote doubled. A row matches only when its stored
                                // client_params text equals this serialization exactly, and the
                                // first match is used.
                                query += "'" + params.toString().trim().replace("'", "''") + "'";
                                List<Message> messages = MessageDatabase.getInstance().queryMessages(query);
                                if (messages.size() > 0) {
                                    matching = messages.get(0);
                                }
                                if (matching != null && matching.localId != -1) {
                                    // The matched row takes the server id, so later headers with
                                    // this id load it and go to applyHeaderUpdate instead of being
                                    // stored again.
                                    matching.serverId = serverGeneratedId;
                                    matching.sendStatus = matching.bodyPartCount;
                                    MessageRecords.updateMessage(matching, matching.localId);
                                    ResendQueue.getInstance().removeMessage(matching.localId, matching);
                                    net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.EVENT_MESSAGE_DELIVERED, new Object[]{matching});
                                } else {
                                    handleNewMessage(jsonMessage);
                                }
                            }
                        } else {
                            applyHeaderUpdate(message2, jsonMessage);
                        }
                        try {
                            // The sync time is parsed as yyyy-MM-dd HH:mm:ss. It replaces the
                            // stored value only when none is stored or the new time is strictly
                            // later, so out-of-order headers never move it back. A parse failure
                            // leaves the stored value unchanged.
                            String lastSync = MessageParser.parseSyncTime(jsonMessage);
                            if (lastSync != null && !lastSync.trim().equals("")) {
                                String previousSyncTime = "";
                                SharedPreferences.Editor editor = null;
                                boolean saved = false;
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date d = sdf.parse(lastSync);
                                previousSyncTime = getLastMessageSyncTime();
                                if (previousSyncTime == null || previousSyncTime.trim().equals("")) {
                                    saved = true;
                                } else {
                                    Date prev = sdf.parse(previousSyncTime);
                                    if (d.compareTo(prev) > 0) {
                                        saved = true;
                                    }
                                }
                                if (saved) {
                                    editor = PreferencesManager.getInstance(CashewnutApplication.application).store
                                            .edit();
                                    editor.putString("lastMessageSyncTime", lastSync);
                                    editor.commit();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Waits 100 ms after each handled header. Because dispatch is
                        // synchronized, other deliveries on the bus wait too.
                        Thread.sleep(100);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues a contact fetch for each recipient whose stored contact has a null or blank first
     * name, but only when there are two or more recipients. The sender is always checked the same
     * way. The contact lookups are used without a null check.
     */
    public final void unsubscribeIfEmpty(Message message) {
        Vector<Attachment2> attachments = RecipientMapper.getInstance().getRecipientsByMessageId(message.localId);
        for (int o = 0; o < attachments.size(); o++) {
            if (attachments.size() > 1) {
                Attachment2 att = attachments.elementAt(o);
                Contact c = parser.getContact(att.cashewnutId);
                if ((c.firstName == null || c.firstName.trim().length() <= 0) && (c.firstName == null ||
                        c.firstName.trim().length() <= 0)) {
                    ContactSender.getInstance().enqueueContact(att.cashewnutId.trim());
                }
            }
        }

        Contact c = parser.getContact(message.senderId);
        if ((c.firstName == null || c.firstName.trim().length() <= 0) && (c.firstName == null ||
                c.firstName.trim().length() <= 0)) {
            ContactSender.getInstance().enqueueContact(message.senderId.trim());
        }
    }
}
