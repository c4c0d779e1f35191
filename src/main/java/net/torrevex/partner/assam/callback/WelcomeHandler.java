package net.torrevex.partner.assam.callback;

import java.util.Vector;

import net.torrevex.partner.assam.messaging.ResponseDispatcher;
import net.torrevex.partner.assam.model.Contact3;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the read / ack / delete marks of messages to the server (cmd 10): each mark's read, ack,
 * deleted and deletedBySender are "1" when set.
 */
public final class WelcomeHandler {

    public final void handle(Vector<Contact3> marks) {
        try {
            JSONArray data = new JSONArray();
            for (Contact3 mark : marks) {
                if (mark.serverMessageId <= 0)
                    continue;
                JSONObject entry = new JSONObject();
                entry.put("msg_id", mark.serverMessageId);
                entry.put("read", "1".equals(mark.read) ? 1 : 0);
                entry.put("ack", "1".equals(mark.ack) ? 1 : 0);
                entry.put("deleted", "1".equals(mark.deleted) ? 1 : 0);
                entry.put("deleted_by_sender", "1".equals(mark.deletedBySender) ? 1 : 0);
                data.put(entry);
            }
            if (data.length() == 0)
                return;
            JSONObject command = new JSONObject();
            command.put("cmd", 10);
            command.put("data", data);
            ResponseDispatcher.send(command.toString(), "marks-" + ResponseDispatcher.nextId(), 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void sendUpdates(Vector<Contact3> marks) {
        handle(marks);
    }
}
