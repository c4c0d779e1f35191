/*
 * Reacts to Firebase push messages by logging them and starting a sync through MessageHandlers. A
 * message triggers a sync only when its data payload is non-empty, while handleIntent starts a
 * sync for every intent.
 */
package net.torrevex.partner.assam.connection.amqp;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.torrevex.partner.assam.callback.MessageHandlers;
import net.torrevex.partner.assam.util.DebugLog;

public class CashewMessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {

        DebugLog.log("From: " + remoteMessage.bundle.getString("from"));
        if (remoteMessage.getNotification() != null) {
            DebugLog.log("Notification Body: " + remoteMessage.getNotification().body);
        }

        // Messages that carry only a notification are logged but start no sync.
        if (remoteMessage.getData().size() > 0) {

            DebugLog.log("Data Payload: " + remoteMessage.getData().toString());

            MessageHandlers.getInstance().startSync(false);
        }
    }

    @Override
    public final void handleIntent(Intent intent) {
        DebugLog.log("Intent handler: " + intent.getDataString());
        MessageHandlers.getInstance().startSync(false);
    }
}
