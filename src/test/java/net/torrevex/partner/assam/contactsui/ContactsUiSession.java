package net.torrevex.partner.assam.contactsui;

import java.lang.reflect.Field;

import net.torrevex.partner.assam.callback.EventBus;
import net.torrevex.partner.assam.callback.MessageHandlers;
import net.torrevex.partner.assam.connection.amqp.AmqpConnection;
import net.torrevex.partner.assam.contacts.database.ContactMessageDb;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.database.UserDataStore;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.network.ProfileApi;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.testing.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Users made on the stub server as sign-up makes them; signing this device in and out between them. */
final class ContactsUiSession {
    static final String PASSWORD = "secret12";

    private ContactsUiSession() {
    }

    /** A user known to the server only: {e-mail, Cashew ID, mobile}. */
    static String[] register(String name) {
        String[] user = {TestEnv.newEmail(), "cu" + Long.toString(System.nanoTime(), 36),
                "97" + (System.nanoTime() % 100000000L + 100000000L)};
        assertEquals(0, AccountHandler.registerUser(name, PASSWORD, "IN", user[2], user[0], user[1], ""));
        return user;
    }

    /** A new user, signed in on this device. */
    static String[] signUp(String name) throws Exception {
        String[] user = register(name);
        signIn(user);
        return user;
    }

    /** Signs a new device in as the user (its first AMQP login syncs everything). */
    static void signIn(String[] user) throws Exception {
        TestEnv.resetStores();
        resetHandlers();
        UserAccount.saveUser(new UserProfile("", PASSWORD, user[0], user[0], user[2], "91", "IN", ""));
        assertEquals(0, AccountHandler.authenticate(user[0], PASSWORD));
        assertTrue(AccountHandler.registerDevice(user[0]));
        assertTrue(AccountHandler.addAccount(user[1], user[0]));
        ProfileApi.getInstance().saveProfile(ProfileApi.fetchProfile());
    }

    /** Forgets the user's data on this device and drops the AMQP session. */
    static void signOut() throws Exception {
        AmqpConnection.setToken("");
        AmqpConnection.getInstance().close();
        ContactMessageDb.getInstance().deleteAllMessages();
        ContactMapper.getInstance().deleteAll();
        UserDataStore.getInstance().database.delete("torrevex_user_data", null, null);
        AccountMapper.getInstance().database.delete("accounts", null, null);
    }

    /** The push handlers keep the Cashew ID they were made with; each user gets new ones. */
    static void resetHandlers() throws Exception {
        MessageHandlers.instance = null;
        Field bus = EventBus.class.getDeclaredField("instance");
        bus.setAccessible(true);
        bus.set(null, null);
    }
}
