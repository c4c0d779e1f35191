package net.torrevex.partner.assam.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Vector;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.list.ConversationViewActivity;
import net.torrevex.partner.assam.callback.EventBus;
import net.torrevex.partner.assam.callback.MessageHandlers;
import net.torrevex.partner.assam.connection.amqp.AmqpConnection;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.AttachmentMapper;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.database.RecipientMapper;
import net.torrevex.partner.assam.database.UserDataStore;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.network.ProfileApi;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.testing.TestEnv;
import net.torrevex.partner.assam.util.ThreadIdGenerator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Users made and signed in on the stub server as the account screens do it, and the conversation screen's rows. */
final class ListSession {
    static final String PASSWORD = "listpass1";

    private ListSession() {
    }

    /** A new user on the stub server, signed in on this device; returns {e-mail, Cashew ID}. */
    static String[] signUp(String name) throws Exception {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("listDevice1");
        String[] user = {TestEnv.newEmail(), "l" + Long.toString(System.nanoTime(), 36)};
        assertEquals(0, AccountHandler.registerUser(name, PASSWORD, "IN", "919812345678", user[0], user[1], ""));
        UserAccount.saveUser(new UserProfile(name, PASSWORD, user[0], user[0], "919812345678", "91", "IN", ""));
        signIn(user);
        return user;
    }

    /** Signs this device in (authenticate, device, Cashew ID, subscription) and opens the AMQP session. */
    static void signIn(String[] user) throws Exception {
        assertEquals(0, AccountHandler.authenticate(user[0], PASSWORD));
        assertTrue(AccountHandler.registerDevice(user[0]));
        assertTrue(AccountHandler.addAccount(user[1], user[0]));
        ProfileApi.getInstance().saveProfile(ProfileApi.fetchProfile());
        AmqpConnection.connect();
    }

    /** Wipes the signed-in user as the complete logout does; the next user gets new push handlers. */
    static void signOut() throws Exception {
        AmqpConnection.setToken("");
        AmqpConnection.getInstance().close();
        AttachmentMapper.getInstance().deleteAll();
        RecipientMapper.getInstance().deleteAll();
        MessageDatabase.getInstance().deleteAllMessages();
        GroupStore.getInstance().deleteAllGroups();
        UserDataStore.getInstance().database.delete("torrevex_user_data", null, null);
        AccountMapper.getInstance().database.delete("accounts", null, null);
        resetHandlers();
    }

    static void resetHandlers() throws Exception {
        MessageHandlers.instance = null;
        Field bus = EventBus.class.getDeclaredField("instance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** The conversation screen as the contact list opens it. */
    static ConversationViewActivity open(String me, String other) {
        Vector<String> to = new Vector<String>();
        to.add(other);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationViewActivity.class)
                .putExtra("from", me).putExtra("to", other).putExtra("groupId", "")
                .putExtra("threadId", ThreadIdGenerator.generate(me, to));
        return Robolectric.buildActivity(ConversationViewActivity.class, intent).setup().get();
    }

    static ListView list(ConversationViewActivity a) {
        return (ListView) a.findViewById(R.id.list);
    }

    static View row(ConversationViewActivity a, int position) {
        ListView list = list(a);
        return list.getAdapter().getView(position, null, list);
    }

    static void type(ConversationViewActivity a, String text) {
        ((TextView) a.findViewById(R.id.message_text)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
