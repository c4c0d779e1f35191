package net.torrevex.partner.assam.testing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.MainSettingsActivity;
import net.torrevex.partner.assam.activities.list.MessageScheduler;
import net.torrevex.partner.assam.connection.amqp.AmqpConnection;
import net.torrevex.partner.assam.inappbilling.InAppBillingActivity;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Notice;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.network.ProfileApi;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared test helpers: a clean app state, users on the stub server, waiting for work that ends on the UI thread. */
public final class TestEnv {
    public static final String PASSWORD = "pass1234";
    /** The device id this test runs as (see useDevice). */
    public static String device;
    private static int counter;
    /** Per-user singletons: the push handlers keep the Cashew ID of the user signed in when they were made. */
    private static final String[] SESSION = {"callback.MessageHandlers", "callback.EventBus"};
    /**
     * Process-wide statics that keep an earlier test's database handle, user, listeners or timers:
     * "Class" means its field instance, "Class#field" that field; collections and maps are emptied, timers cancelled.
     */
    private static final String[] STATICS = {
            "database.MessageDatabase", "database.AttachmentMapper", "database.RecipientMapper",
            "database.AccountMapper", "database.SettingsMapper", "database.ContactMapper",
            "database.GroupStore", "database.InAppPurchaseStore", "database.UserDataStore",
            "database.UserProfileStore", "database.AutoResponseMapper", "store.UserAccount", "ResendQueue",
            "contacts.database.ContactMessageDb", "contacts.database.ContactRequestDb",
            "contacts.database.EmailDb", "contacts.database.PhoneNumberDatabase",
            "preferences.PreferencesStore", "preferences.PreferencesManager", "store.base.DatabaseHelper#shared",
            "util.EventBus", "messaging.ResponseDispatcher", "messaging.MessagingCoordinator",
            "ResendThread#sharedHandler", "connection.ContactSender", "connection.ContactSender#queue",
            "network.ProfileApi#profile", "CashewnutActivity", "account.ChatsFragment#pendingContacts",
            "activities.list.MessageScheduler", "activities.list.MessageScheduler#scheduleTimer",
            "activities.list.MessageScheduler#pendingTimes", "activities.list.MessageScheduler#scheduledTimes"};

    private TestEnv() {
    }

    /**
     * Robolectric gives every test a fresh app directory but keeps static state: close the AMQP session and drop
     * every singleton, listener and timer of an earlier test, and act as a new device.
     */
    public static void resetStores() throws Exception {
        AmqpConnection.setToken("");
        AmqpConnection.getInstance().close();
        drop(STATICS);
        drop(SESSION);
        CashewnutActivity.launchingLauncher = false;
        CashewnutActivity.lockPending = false;
        CashewnutActivity.passwordValid = false;
        InAppBillingService.setPaid(false);
        useDevice("dev" + System.nanoTime());
    }

    /** Robolectric's phone has no IMEI; the app identifies this device by it (AccountHandler.getDeviceId). */
    public static void useDevice(String id) {
        device = id;
        shadowOf((android.telephony.TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.TELEPHONY_SERVICE)).setDeviceId(id);
    }

    private static void drop(String... names) throws Exception {
        for (String name : names) {
            String[] parts = (name + "#instance").split("#");
            Field field = Class.forName("net.torrevex.partner.assam." + parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Collection) ((Collection<?>) value).clear();
            else if (value instanceof Map) ((Map<?, ?>) value).clear();
            else if (value instanceof Timer) ((Timer) value).cancel();
            else {
                if (value instanceof MessageScheduler) ((MessageScheduler) value).stopRefreshTimer();
                field.set(null, null);
            }
        }
    }

    /** A user known to the server only, registered as sign-up does: {e-mail, Cashew ID, mobile}. */
    public static String[] register(String name) throws Exception {
        waitForServer();
        String[] user = {newEmail(), newId(), "98" + (System.nanoTime() % 100000000L + 100000000L)};
        assertEquals(0, AccountHandler.registerUser(name, PASSWORD, "IN", user[2], user[0], user[1], ""));
        return user;
    }

    /** A new user, signed in on this device. */
    public static String[] signUp(String name) throws Exception {
        String[] user = register(name);
        signIn(user);
        return user;
    }

    /** Signs this device in as the user, as the sign-in screen does: authenticate, device, Cashew ID, profile. */
    public static void signIn(String[] user) throws Exception {
        assertEquals(0, AccountHandler.authenticate(user[0], PASSWORD)); // stores the user on this device
        assertTrue(AccountHandler.registerDevice(user[0]));
        assertTrue(AccountHandler.addAccount(user[1], user[0]));
        JSONObject profile = ProfileApi.fetchProfile(); // stored on 0 (subscribed) only, as syncProfile does
        if (profile.getInt("status") == 0) ProfileApi.getInstance().saveProfile(profile);
    }

    /**
     * Buys the subscription as a user does (Settings menu, purchase screen, server check), with the store's
     * stand-in paid for this purchase only; returns the Settings screen, which the purchase refreshed.
     */
    public static MainSettingsActivity subscribe() throws Exception {
        InAppBillingService.setPaid(true);
        try {
            MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
            shadowOf(settings).clickMenuItem(R.id.inAppPurchase);
            waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null, 15000);
            next(settings, InAppBillingActivity.class).findViewById(R.id.purchaseButton).performClick();
            waitFor(ProfileApi::isSubscribed, 15000);
            return settings;
        } finally {
            InAppBillingService.setPaid(false);
        }
    }

    /** The app's complete logout (LogoutRunnable); the next user gets new push handlers. */
    public static void signOut() throws Exception {
        Constructor<?> logout = Class.forName("net.torrevex.partner.assam.LogoutRunnable")
                .getDeclaredConstructor(CashewnutActivity.class);
        logout.setAccessible(true);
        CashewnutActivity screen = Robolectric.buildActivity(CashewnutActivity.class).get();
        ((Runnable) logout.newInstance(screen)).run();
        shadowOf(screen).getNextStartedActivity(); // the start screen it opens is not what the test waits for
        drop(SESSION);
    }

    /** A new text message from one Cashew ID to another, as the conversation screen builds it. */
    public static Mailbox textMessage(String from, String to, String text) {
        Notice notice = new Notice();
        notice.priority = "3";
        notice.restricted = "-1";
        notice.ack = "-1";
        notice.expiryMinutes = "-1";
        Mailbox mailbox = MessagingCoordinator.buildMessage(from, to, "", text, new HashMap<String, String>(), notice);
        mailbox.selectedIndex = Mailbox.TYPE_TEXT;
        return mailbox;
    }

    /** The screen `from` started last, created with the intent it was given. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A long-press menu entry with this title, for the list row at this position. */
    public static MenuItem contextItem(String title, final View row, final int position) {
        RoboMenuItem item = new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, position);
            }
        };
        item.setTitle(title);
        return item;
    }

    /** Whether the screen is still registered for any event on the app's event bus. */
    public static boolean listening(Object screen) {
        Map<Integer, Collection<?>> all = org.robolectric.util.ReflectionHelpers.getField(
                net.torrevex.partner.assam.util.EventBus.getInstance(), "listeners");
        for (Collection<?> listeners : all.values())
            if (listeners.contains(screen))
                return true;
        return false;
    }

    /** Waits until the stub server (started by Maven beside the tests) accepts connections. */
    public static void waitForServer() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 8086)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** Runs the UI thread's queue and background work until the condition holds (fails after the timeout). */
    public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            Thread.sleep(50);
        }
    }

    /** A login e-mail that no other test uses. */
    public static synchronized String newEmail() {
        return "user" + System.nanoTime() + "x" + (++counter) + "@mail.test";
    }

    /** A Cashew ID that no other test uses. */
    public static synchronized String newId() {
        return "u" + Long.toString(System.nanoTime(), 36) + (++counter);
    }
}
