package net.torrevex.partner.assam.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.crypto.CryptoKey;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.database.RecipientMapper;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Attachment;
import net.torrevex.partner.assam.model.Attachment2;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.model.Notice;
import net.torrevex.partner.assam.parser.MessageParser;
import net.torrevex.partner.assam.security.CipherHelper;
import net.torrevex.partner.assam.store.AttachmentFiles;
import net.torrevex.partner.assam.store.BodyFiles;
import net.torrevex.partner.assam.store.MessageManager;
import net.torrevex.partner.assam.store.MessageRecords;
import net.torrevex.partner.assam.store.RecipientQueries;
import net.torrevex.partner.assam.testing.TestEnv;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    @Before
    public void reset() throws Exception {
        TestEnv.resetStores();
    }

    /** Sending: the coordinator's message is stored with its recipient and attachment, and reads back decrypted. */
    @Test
    public void sentMessageWithRecipientAndAttachmentReadsBack() throws Exception {
        byte[] original = new byte[3000]; // more than one 2736-byte cipher chunk, not block-aligned
        new Random(7).nextBytes(original);
        File picked = new File(CashewnutApplication.appContext.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(picked);
        out.write(original);
        out.close();
        HashMap<String, String> files = new HashMap<String, String>();
        files.put("photo.jpg", picked.getPath());
        Notice notice = new Notice();
        notice.priority = "1";
        notice.restricted = "-1";
        notice.ack = "-1";
        notice.expiryMinutes = "-1";
        Mailbox sent = MessagingCoordinator.buildMessage("alice", "bob", "Alice", "hello bob", files, notice);

        int id = MessageManager.saveMessageAll(sent);

        Mailbox loaded = MessageManager.loadMessageBundle(id);
        Message m = loaded.message;
        assertEquals("alice", m.senderId);
        assertEquals(3, (int) m.bodyPartCount); // two header stages + one attachment
        Vector<Attachment2> recipients = RecipientMapper.getInstance().getRecipientsByMessageId(id);
        assertEquals(1, recipients.size());
        assertEquals("bob", recipients.get(0).cashewnutId);

        CryptoKey key = CipherHelper.buildRequest(m.version, m.senderId, recipients, m.groupId);
        assertEquals("hello bob", CipherHelper.decryptString(BodyFiles.loadBody(id), key));

        Attachment attachment = AttachmentFiles.loadAttachment((Integer) AttachmentFiles.loadAttachments(id).get(0));
        assertEquals("photo.jpg", attachment.name);
        assertEquals(3000, attachment.size);
        assertEquals(8, attachment.padding);
        String copy = AttachmentFiles.saveAttachment(attachment.name, id + "_0", key, attachment.padding, false);
        assertArrayEquals(original, Files.readAllBytes(new File(copy).toPath()));

        // A block-aligned file has no fill, so the zero bytes it ends with are its own.
        byte[] aligned = Arrays.copyOf(original, 48);
        Arrays.fill(aligned, 40, 48, (byte) 0);
        out = new FileOutputStream(picked);
        out.write(aligned);
        out.close();
        int alignedId = MessageManager.saveMessageAll(MessagingCoordinator.buildMessage("alice", "bob", "Alice", "", files, notice));
        attachment = AttachmentFiles.loadAttachment((Integer) AttachmentFiles.loadAttachments(alignedId).get(0));
        assertEquals(0, attachment.padding);
        copy = AttachmentFiles.saveAttachment(attachment.name, alignedId + "_0", key, attachment.padding, false);
        assertArrayEquals(aligned, Files.readAllBytes(new File(copy).toPath()));
    }

    /** Receiving: the header the server relays is stored as the receiver's own message, and its body decrypts. */
    @Test
    public void receivedHeaderIsStoredAndItsBodyDecrypts() throws Exception {
        Vector<Attachment2> senderSide = new Vector<Attachment2>();
        Attachment2 bob = new Attachment2();
        bob.cashewnutId = "bob";
        senderSide.add(bob);
        String body = CipherHelper.encryptToString("see you", CipherHelper.buildRequest("V1", "alice", senderSide, ""));
        JSONObject header = new JSONObject()
                .put("id", "41").put("from", "alice").put("version", "V1").put("type", Mailbox.TYPE_TEXT)
                .put("folder", "inbox").put("creation_timestamp", "2024-01-02 03:04:05")
                .put("last_update_timestamp", "2024-01-02 03:04:06")
                .put("subject", new JSONObject().put("title", "Alice").put("content", body))
                .put("control_parameters", new JSONObject().put("parts", 2))
                .put("recipients", new JSONArray().put(new JSONObject().put("cashew_id", "bob").put("read", 0).put("ack", 0)))
                .put("client_params", new JSONObject().put("id", "c-1"));
        String json = new JSONObject().put("cmd", 7).put("header", header).toString();

        // the same calls HeaderMessageHandler.handleNewMessage makes
        Mailbox m = new MessageParser().parseMessage(json, "bob");
        int id = MessageRecords.saveMessage(m);
        RecipientQueries.insertRecipients(m, id);
        assertNotNull(MessageParser.parseFolder(json, m, "41"));
        new BodyFiles().saveBody(m, id, true);

        Message stored = MessageDatabase.getInstance().getMessage(41, false);
        assertEquals(id, stored.localId);
        assertEquals("alice,bob", stored.threadId);
        assertEquals("inbox", stored.body);
        assertTrue(stored.timestamp > 0);
        assertEquals("2024-01-02 03:04:06", MessageParser.parseSyncTime(json));
        Vector<Attachment2> recipients = RecipientMapper.getInstance().getRecipientsByMessageId(id);
        CryptoKey key = CipherHelper.buildRequest(stored.version, stored.senderId, recipients, stored.groupId);
        assertEquals("see you", CipherHelper.decryptString(BodyFiles.loadBody(id), key));
    }
}
