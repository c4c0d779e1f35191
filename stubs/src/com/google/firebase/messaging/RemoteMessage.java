// Stand-in for Firebase Cloud Messaging's message (a host service that cannot be had here), with
// only the members the app calls: the raw bundle (bundle), the data map (getData()) and the notification (getNotification()).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    public final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    /** The data payload: every string entry of the bundle except "from" and "notification". */
    public final Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("notification"))
                data.put(key, (String) value);
        }
        return data;
    }

    /** The notification part, or null when the message has none. */
    public final Notification getNotification() {
        String body = bundle.getString("notification");
        return body == null ? null : new Notification(body);
    }

    public static final class Notification {
        public final String body;

        Notification(String body) {
            this.body = body;
        }
    }
}
