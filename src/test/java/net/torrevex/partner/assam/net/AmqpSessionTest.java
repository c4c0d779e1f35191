package net.torrevex.partner.assam.net;

import java.util.concurrent.Callable;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.connection.amqp.AmqpChannelManager;
import net.torrevex.partner.assam.connection.amqp.AmqpConnection;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.store.MessageRecords;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The AMQP session against RabbitMQ and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AmqpSessionTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
    }

    @Test
    public void logsInAndConsumesItsResponseQueue() throws Exception {
        TestEnv.signUp("Net");
        AmqpConnection.connect();
        assertTrue(AmqpConnection.isConnected());
        assertTrue(AmqpChannelManager.isRequestQueueConnected());
        assertTrue(AmqpChannelManager.isResponseQueueConnected());
    }

    @Test
    public void wrongKeyIsRefused() throws Exception {
        TestEnv.signUp("Net");
        UserProfile user = UserAccount.loadUser();
        user.password = "not" + TestEnv.PASSWORD;
        UserAccount.updatePassword(user);
        CashewnutApplication.soundEnabled = true;
        AmqpConnection.connect();
        assertFalse(AmqpConnection.isConnected());
        assertFalse("status 10001 asks for the password again", CashewnutApplication.soundEnabled);
    }

    @Test
    public void headerSentByOneUserIsStoredByTheOther() throws Exception {
        final String[] receiver = TestEnv.signUp("Net");
        AmqpConnection.connect(); // the receiver's device queue now exists
        TestEnv.signOut();

        String[] sender = TestEnv.signUp("Net");
        AmqpConnection.connect(); // the new queue's full sync goes before the send, not into the next user's data
        TestEnv.subscribe();
        final Mailbox mailbox = TestEnv.textMessage(sender[1], receiver[1], "hello");
        MessagingCoordinator.getInstance().sendMessage(mailbox);
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Message m = MessageRecords.loadMessage(mailbox.message.localId, true);
                return m != null && m.serverId > 0 && m.sendStatus == m.bodyPartCount;
            }
        }, 20000);
        final int serverId = MessageRecords.loadMessage(mailbox.message.localId, true).serverId;
        TestEnv.signOut();

        TestEnv.signIn(receiver);
        AmqpConnection.connect();
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MessageDatabase.getInstance().getMessage(serverId, false) != null;
            }
        }, 20000);
        Message received = MessageDatabase.getInstance().getMessage(serverId, false);
        assertEquals(sender[1], received.senderId);
        assertEquals(Mailbox.FOLDER_INBOX, received.body);
    }

    @Test
    public void messageIsNotSentWithoutASubscription() throws Exception {
        String[] receiver = TestEnv.signUp("Net");
        TestEnv.signOut();
        String[] sender = TestEnv.signUp("Net");
        Mailbox mailbox = TestEnv.textMessage(sender[1], receiver[1], "hello");
        MessagingCoordinator.getInstance().sendMessage(mailbox);
        Message stored = MessageRecords.loadMessage(mailbox.message.localId, true);
        assertEquals("stopped", -1, stored.sendStatus);
        assertEquals("no server id", -1, stored.serverId);
    }
}
