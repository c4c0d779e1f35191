package net.torrevex.partner.assam.net;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.HashMap;

import net.torrevex.partner.assam.callback.EventBus;
import net.torrevex.partner.assam.callback.MessageHandlers;
import net.torrevex.partner.assam.connection.amqp.AmqpConnection;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.AttachmentMapper;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.database.RecipientMapper;
import net.torrevex.partner.assam.database.UserDataStore;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Notice;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.network.ProfileApi;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.testing.TestEnv;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signs users up and in on the stub server the way the account screens do, and out again. */
final class NetSession {
    static final String PASSWORD = "secret12";

    private NetSession() {
    }

    /** A new user on the stub server, signed in on this device; returns {e-mail, Cashew ID}. */
    static String[] signUp() throws Exception {
        // a device has an identifier (Robolectric's telephony answers null)
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("netDevice1");
        String email = TestEnv.newEmail();
        String id = "n" + Long.toString(System.nanoTime(), 36);
        String mobile = "98" + (System.nanoTime() % 100000000L + 100000000L);
        assertEquals(0, AccountHandler.registerUser("Net " + id, PASSWORD, "IN", mobile, email, id, ""));
        UserAccount.saveUser(new UserProfile("Net " + id, PASSWORD, email, email, mobile, "91", "IN", ""));
        String[] user = {email, id};
        signIn(user);
        return user;
    }

    /** Signs this device in as a known user (authenticate, device, account, profile). */
    static void signIn(String[] user) throws Exception {
        assertEquals(0, AccountHandler.authenticate(user[0], PASSWORD));
        assertTrue(AccountHandler.registerDevice(user[0]));
        assertTrue(AccountHandler.addAccount(user[1], user[0]));
        ProfileApi.getInstance().saveProfile(ProfileApi.fetchProfile());
    }

    /** A new text message from one Cashew ID to another, as the conversation screen builds it. */
    static Mailbox textMessage(String from, String to, String text) {
        Notice notice = new Notice();
        notice.title = "3";
        notice.sender = "-1";
        notice.recipient = "-1";
        notice.body = "-1";
        Mailbox mailbox = MessagingCoordinator.buildMessage(from, to, "", text, new HashMap<String, String>(), notice);
        mailbox.selectedIndex = Mailbox.TYPE_TEXT;
        return mailbox;
    }

    /** Forgets the signed-in user on this device as logging out does, and drops the AMQP session. */
    static void signOut() throws Exception {
        AmqpConnection.setToken("");
        AmqpConnection.getInstance().close();
        AttachmentMapper.getInstance().deleteAll();
        RecipientMapper.getInstance().deleteAll();
        MessageDatabase.getInstance().deleteAllMessages();
        UserDataStore.getInstance().database.delete("torrevex_user_data", null, null);
        AccountMapper.getInstance().database.delete("accounts", null, null);
        resetHandlers();
    }

    /** The push handlers keep the signed-in Cashew ID they were made with; the next user gets new ones. */
    static void resetHandlers() throws Exception {
        MessageHandlers.instance = null;
        Field bus = EventBus.class.getDeclaredField("instance");
        bus.setAccessible(true);
        bus.set(null, null);
    }
}
