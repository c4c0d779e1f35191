package net.torrevex.partner.assam.serialization;

import net.torrevex.partner.assam.contacts.ContactActionInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the accept (action 1) or ignore (action 2) command (cmd 4) for a received contact
 * request; requestId holds the server's request id.
 */
public final class RequestSerializer {

    public final String toJson(ContactActionInfo info) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("id", info.requestId);
        data.put("action", info.action);
        JSONObject command = new JSONObject();
        command.put("cmd", 4);
        command.put("data", data);
        return command.toString();
    }
}
