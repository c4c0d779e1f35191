package net.torrevex.partner.assam.testing;

import android.os.Looper;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Shared test helpers: waiting for the stub server and for work that ends on the UI thread. */
public final class TestEnv {
    private static int counter;
    /** Process-wide singletons that hold a handle on the app database of an earlier test. */
    private static final String[] STORES = {
            "database.MessageDatabase", "database.AttachmentMapper", "database.RecipientMapper",
            "database.AccountMapper", "database.SettingsMapper", "database.ContactMapper",
            "database.GroupStore", "database.InAppPurchaseStore", "database.UserDataStore",
            "database.UserProfileStore", "database.AutoResponseMapper", "store.UserAccount", "ResendQueue",
            "contacts.database.ContactMessageDb", "contacts.database.ContactRequestDb",
            "contacts.database.EmailDb", "contacts.database.PhoneNumberDatabase",
            "preferences.PreferencesStore", "preferences.PreferencesManager"};

    private TestEnv() {
    }

    /**
     * Robolectric gives every test a fresh app directory but keeps static state: drop the stores' singletons,
     * the shared database handle, the lock flags and the scheduler's timer of an earlier test.
     */
    public static void resetStores() throws Exception {
        for (String name : STORES) {
            clear(Class.forName("net.torrevex.partner.assam." + name), "instance");
        }
        clear(net.torrevex.partner.assam.store.base.DatabaseHelper.class, "shared");
        net.torrevex.partner.assam.CashewnutActivity.launchingLauncher = false;
        net.torrevex.partner.assam.CashewnutActivity.lockPending = false;
        net.torrevex.partner.assam.CashewnutActivity.passwordValid = false;
        net.torrevex.partner.assam.activities.list.MessageScheduler.getInstance().stopRefreshTimer();
        useDevice("dev" + System.nanoTime());
    }

    /** Robolectric's phone has no IMEI; the app identifies this device by it (AccountHandler.getDeviceId). */
    public static void useDevice(String id) {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf((android.telephony.TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setDeviceId(id);
    }

    private static void clear(Class<?> type, String fieldName) throws Exception {
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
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
}
