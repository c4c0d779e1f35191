/*
 * Sends info logs under the fixed "Cashew Log" tag only while the public enabled flag, false by
 * default, is set; a non-empty tag adds a "[tag] " prefix.
 */
package net.torrevex.partner.assam.util;

import android.text.TextUtils;
import android.util.Log;

public final class DebugLog {
    public static boolean enabled = false;

    public static void disable() {
        enabled = false;
    }

    public static void log(String message) {
        logWithTag(null, message);
    }

    public static void logWithTag(String tag, String message) {
        if (enabled) {
            Log.i("Cashew Log", !TextUtils.isEmpty(tag) ? "[" + tag + "] " + message : message);
        }
    }
}
