package net.torrevex.partner.assam.list;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.list.ConversationViewActivity;
import net.torrevex.partner.assam.activities.list.ImageGalleryActivity;
import net.torrevex.partner.assam.activities.list.MessageScheduler;
import net.torrevex.partner.assam.callback.MessageHandlers;
import net.torrevex.partner.assam.connection.amqp.AmqpConnection;
import net.torrevex.partner.assam.database.AutoResponseMapper;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.database.RecipientMapper;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Attachment2;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.store.MessageRecords;
import net.torrevex.partner.assam.store.SettingsStore;
import net.torrevex.partner.assam.testing.TestEnv;
import net.torrevex.partner.assam.util.ThreadIdGenerator;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Two users talk through the conversation screen, against RabbitMQ and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    String[] bea, al;

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
        bea = TestEnv.signUp("Bea");
        AmqpConnection.connect(); // Bea's device queue now exists
        TestEnv.signOut();
        al = TestEnv.signUp("Al");
        AmqpConnection.connect(); // Al's full sync goes before his sends, not into Bea's data
        TestEnv.subscribe();
    }

    @Test
    public void textAndPictureAreShownDecryptedToTheOtherAndComeBackRead() throws Exception {
        settings(-1, 1); // Al asks for acknowledgements
        final String thread = thread(al[1], bea[1]);

        final ConversationViewActivity alView = open(al[1], bea[1]);
        TestEnv.type(alView, R.id.message_text, "hello Bea");
        alView.findViewById(R.id.send).performClick();
        File picture = picture();
        shadowOf(alView).clickMenuItem(R.id.cv_attach);
        Intent pick = shadowOf(alView).getNextStartedActivity(); // taken off the list the gallery is awaited on below
        shadowOf(alView).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        alView.findViewById(R.id.send).performClick();
        final String sent = alView.getString(R.string.cv_status_sent);
        TestEnv.waitFor(() -> list(alView).getCount() == 2
                && TestEnv.text(row(alView, 0), R.id.time).endsWith(sent)
                && TestEnv.text(row(alView, 1), R.id.time).endsWith(sent), 30000);
        alView.finish();
        TestEnv.signOut();

        NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notices.cancelAll();
        TestEnv.signIn(bea);
        AmqpConnection.connect();
        TestEnv.waitFor(() -> MessageDatabase.getInstance().getMessagesByGroup(thread).size() == 2, 30000);
        assertEquals(1, shadowOf(notices).getAllNotifications().size()); // each new one replaces the last
        final ConversationViewActivity beaView = open(bea[1], al[1]);
        View text = row(beaView, 0);
        assertEquals("hello Bea", TestEnv.text(text, R.id.body));
        View attachment = row(beaView, 1);
        assertEquals(picture.getName(), TestEnv.text(attachment, R.id.attachment_name));
        ListView list = list(beaView);
        list.performItemClick(attachment, 1, 1); // downloads, decrypts, opens the gallery
        final Intent[] gallery = new Intent[1];
        TestEnv.waitFor(() -> (gallery[0] = shadowOf(beaView).getNextStartedActivity()) != null, 30000);
        assertEquals(ImageGalleryActivity.class.getName(), gallery[0].getComponent().getClassName());
        assertArrayEquals(FileUtils.readFileToByteArray(picture),
                FileUtils.readFileToByteArray(new File(gallery[0].getStringExtra("path"))));
        Thread.sleep(2000); // the read marks leave on their own thread
        beaView.finish();
        TestEnv.signOut();

        TestEnv.signIn(al);
        MessageHandlers.getInstance().startSync(true); // as the empty Chats tab does
        TestEnv.waitFor(() -> readAndAcknowledged(thread, bea[1]) == 2, 30000);
        ConversationViewActivity again = open(al[1], bea[1]);
        String read = again.getString(R.string.cv_status_read);
        assertTrue(TestEnv.text(row(again, 0), R.id.time).endsWith(read));
        assertTrue(TestEnv.text(row(again, 1), R.id.time).endsWith(read));
    }

    @Test
    public void selfDestructingMessageGoesWhenDue() throws Exception {
        settings(1, -1); // self-destruct after one minute
        final ConversationViewActivity alView = open(al[1], bea[1]);
        TestEnv.type(alView, R.id.message_text, "burn after reading");
        alView.findViewById(R.id.send).performClick();
        final String sent = alView.getString(R.string.cv_status_sent);
        TestEnv.waitFor(() -> TestEnv.text(row(alView, 0), R.id.time).endsWith(sent), 30000);
        alView.finish();
        TestEnv.signOut();

        TestEnv.signIn(bea);
        AmqpConnection.connect();
        final String thread = thread(al[1], bea[1]);
        TestEnv.waitFor(() -> MessageDatabase.getInstance().getMessagesByGroup(thread).size() == 1, 30000);
        MessageScheduler.getInstance().startConfigTimer(); // as CashewService does
        final ConversationViewActivity beaView = open(bea[1], al[1]);
        View row = row(beaView, 0);
        assertEquals(beaView.getString(R.string.cv_tap_to_read), TestEnv.text(row, R.id.body));
        Message message = MessageDatabase.getInstance().getMessagesByGroup(thread).get(0);
        // The minute is cut to a second: the scheduler keeps the first due time put for a message.
        MessageScheduler.putPendingTime(message.localId, System.currentTimeMillis() + 1000);
        list(beaView).performItemClick(row, 0, 0); // opens it and starts its timer
        assertEquals("burn after reading", TestEnv.text(row(beaView, 0), R.id.body));
        assertTrue(MessageRecords.loadMessage(message.localId, true).expiry > 0);
        TestEnv.waitFor(() -> list(beaView).getCount() == 0, 40000);
        assertEquals(Mailbox.STATE_FAILED, MessageRecords.loadMessage(message.localId, true).rank);
    }

    @Test
    public void autoResponseAnswersEachSenderOnceForEachText() throws Exception {
        send(al, bea, "are you there?");
        send(al, bea, "hello?");
        TestEnv.signOut();
        TestEnv.signIn(bea); // unsubscribed: her replies are kept unsent, as anything she sends
        autoResponse("Away till Monday");
        AmqpConnection.connect();
        final String thread = thread(bea[1], al[1]);
        TestEnv.waitFor(() -> MessageDatabase.getInstance().getMessagesByGroup(thread).size() == 3
                && repliesOf(bea[1], thread) == 1, 30000);
        Thread.sleep(1000); // the second message brings no second reply
        assertEquals(3, MessageDatabase.getInstance().getMessagesByGroup(thread).size());
        assertEquals("Away till Monday", AutoResponseMapper.getInstance().getAutoResponses().get(0).message);

        TestEnv.signOut();
        TestEnv.signIn(al);
        settings(-1, -1); // Al has no auto response
        AmqpConnection.connect();
        send(al, bea, "still away?");
        TestEnv.signOut();
        TestEnv.signIn(bea);
        autoResponse("Back on Tuesday"); // a changed text goes out once more
        AmqpConnection.connect();
        TestEnv.waitFor(() -> MessageDatabase.getInstance().getMessagesByGroup(thread).size() == 2
                && repliesOf(bea[1], thread) == 1 // her sign-out took the earlier messages
                && "Back on Tuesday".equals(AutoResponseMapper.getInstance().getAutoResponses().get(0).message), 30000); // recorded after the reply is stored
        assertEquals(1, AutoResponseMapper.getInstance().getAutoResponses().size());
        assertEquals("Back on Tuesday", AutoResponseMapper.getInstance().getAutoResponses().get(0).message);
    }

    /** Sends a text through the app's send path and waits until the server has it. */
    static void send(String[] from, String[] to, String text) throws Exception {
        final Mailbox mailbox = TestEnv.textMessage(from[1], to[1], text);
        MessagingCoordinator.getInstance().sendMessage(mailbox);
        TestEnv.waitFor(() -> MessageRecords.loadMessage(mailbox.message.localId, true).serverId > 0, 30000);
    }

    /** Messages of the thread from this sender. */
    static int repliesOf(String sender, String thread) {
        int count = 0;
        for (Message m : MessageDatabase.getInstance().getMessagesByGroup(thread)) {
            if (sender.equals(m.senderId)) {
                count++;
            }
        }
        return count;
    }

    static void autoResponse(String text) {
        settings(-1, -1);
        Settings2 s = SettingsStore.loadSettings();
        s.autoresponseStatus = 1;
        s.autoresponseMessage = text;
        SettingsStore.saveSettings(s);
    }

    /** The conversation screen as the contact list opens it. */
    static ConversationViewActivity open(String me, String other) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationViewActivity.class)
                .putExtra("from", me).putExtra("to", other).putExtra("groupId", "").putExtra("threadId", thread(me, other));
        return Robolectric.buildActivity(ConversationViewActivity.class, intent).setup().get();
    }

    static ListView list(ConversationViewActivity a) {
        return (ListView) a.findViewById(R.id.list);
    }

    static View row(ConversationViewActivity a, int position) {
        return list(a).getAdapter().getView(position, null, list(a));
    }

    static String thread(String me, String other) {
        Vector<String> to = new Vector<String>();
        to.add(other);
        return ThreadIdGenerator.generate(me, to);
    }

    /** The settings screen's values for the next messages: expiry minutes (-1 = off) and acknowledgement. */
    static void settings(int expiryMinutes, int ack) {
        Settings2 s = new Settings2();
        s.priority = 3;
        s.restricted = -1;
        s.expiryMinutes = expiryMinutes;
        s.expiryStatus = expiryMinutes > 0 ? 1 : -1;
        s.ack = ack;
        s.language = "";
        s.signature = "";
        s.autoresponseMessage = "";
        SettingsStore.saveSettings(s);
    }

    static File picture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Messages of the thread whose recipient has read and acknowledged them. */
    static int readAndAcknowledged(String thread, String recipient) {
        int count = 0;
        for (Message m : MessageDatabase.getInstance().getMessagesByGroup(thread)) {
            for (Attachment2 r : RecipientMapper.getInstance().getRecipientsByMessageId(m.localId)) {
                if (recipient.equals(r.cashewnutId) && r.readStatus == 1 && r.ackStatus == 1) {
                    count++;
                }
            }
        }
        return count;
    }
}
