package net.torrevex.partner.assam.callback;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.connection.amqp.AmqpChannelManager;
import net.torrevex.partner.assam.messaging.ResponseDispatcher;
import net.torrevex.partner.assam.util.DebugLog;

/**
 * Makes sure the AMQP session is up and asks the server (cmd 11) for everything that changed since
 * the last sync time, or for everything when full. The data comes back as pushes.
 */
public final class SyncAllThread extends Thread {

    final MessageHandlers owner;
    final boolean full;

    public SyncAllThread(MessageHandlers owner, boolean full) {
        this.owner = owner;
        this.full = full;
    }

    @Override
    public final void run() {
        try {
            if (!CashewnutApplication.isNetworkConnected())
                return;
            AmqpChannelManager.getInstance().setAttachment(null);
            String since = full ? "" : HeaderMessageHandler.getLastMessageSyncTime();
            String command = "{\"cmd\":11,\"data\":{\"since\":" + org.json.JSONObject.quote(since) + "}}";
            ResponseDispatcher.send(command, "sync-" + ResponseDispatcher.nextId(), 0, null);
        } catch (Exception e) {
            DebugLog.log("SyncAllThread" + e.getMessage());
        }
    }
}
