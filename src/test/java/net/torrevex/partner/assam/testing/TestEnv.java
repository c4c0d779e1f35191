package net.torrevex.partner.assam.testing;

import android.os.Looper;

import java.net.Socket;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Shared test helpers: waiting for the stub server and for work that ends on the UI thread. */
public final class TestEnv {
    private static int counter;

    private TestEnv() {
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
