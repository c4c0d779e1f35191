package net.torrevex.partner.assam.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.testing.TestEnv;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the activities tests: users made on the stub server the way sign-up makes them, and screen steps. */
final class ScreenTestSupport {
    static final String PASSWORD = "pass1234";

    private ScreenTestSupport() {
    }

    static String newId() {
        return "ac" + Long.toString(System.nanoTime() % 1000000000L);
    }

    /** Registers a user and leaves this device signed in as SignUpFragment does; returns the Cashew ID. */
    static String signUp(String name, String email) {
        String id = newId();
        assertEquals(0, AccountHandler.registerUser(name, PASSWORD, "IN", "919876543210", email, id, " "));
        UserAccount.saveUser(new UserProfile(name, PASSWORD, email, email, "919876543210", "91", "IN", ""));
        assertTrue(AccountHandler.registerDevice(email));
        assertTrue(AccountHandler.addAccount(id, email));
        return id;
    }

    /** Another user, known to the server only; returns the Cashew ID. */
    static String otherUser(String name) {
        String id = newId();
        assertEquals(0, AccountHandler.registerUser(name, PASSWORD, "IN", "919876543219", TestEnv.newEmail(), id, " "));
        return id;
    }

    /** The screen `from` started last, created with the intent it was given. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
