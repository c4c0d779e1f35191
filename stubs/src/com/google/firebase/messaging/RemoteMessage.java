// Stand-in for Firebase Cloud Messaging's message (a host service that cannot be had here), with
// only the members the app calls: the raw bundle (a), the data map (a()) and the notification (b()).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    public final Bundle a;

    public RemoteMessage(Bundle bundle) {
        a = bundle != null ? bundle : new Bundle();
    }

    /** The data payload: every string entry of the bundle except "from" and "notification". */
    public final Map<String, String> a() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : a.keySet()) {
            Object value = a.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("notification"))
                data.put(key, (String) value);
        }
        return data;
    }

    /** The notification part, or null when the message has none. */
    public final Notification b() {
        String body = a.getString("notification");
        return body == null ? null : new Notification(body);
    }

    public static final class Notification {
        public final String a;

        Notification(String body) {
            a = body;
        }
    }
}
