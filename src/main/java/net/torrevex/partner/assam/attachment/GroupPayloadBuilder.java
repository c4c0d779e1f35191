package net.torrevex.partner.assam.attachment;

import net.torrevex.partner.assam.model.Listing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the group commands (cmd 9). action is the one the reply and push handlers switch on;
 * the group fields travel under the names the server stores them by (group_id, name, owner,
 * members, admins, features, status) and "by" names who acts.
 */
public final class GroupPayloadBuilder {

    private static String build(Listing o, int action, String by) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("action", action);
        data.put("group_id", o.groupId);
        data.put("by", by);
        data.put("name", o.title);
        data.put("owner", o.owner);
        data.put("members", o.members != null ? o.members : new JSONArray());
        data.put("admins", o.admins != null ? o.admins : new JSONArray());
        data.put("features", o.features != null ? o.features : new JSONArray());
        data.put("status", o.status);
        JSONObject command = new JSONObject();
        command.put("cmd", 9);
        command.put("data", data);
        return command.toString();
    }

    public final String groupCreate(Listing o, String id) throws JSONException {
        return build(o, 0, o.owner);
    }

    public final String groupLookup(String groupId) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("action", 1);
        data.put("group_id", groupId);
        JSONObject command = new JSONObject();
        command.put("cmd", 9);
        command.put("data", data);
        return command.toString();
    }

    public final String groupInvite(Listing o, String id) throws JSONException {
        return build(o, 2, o.changedBy);
    }

    public final String groupRemove(Listing o, String id) throws JSONException {
        return build(o, 3, o.changedBy);
    }

    public final String groupUpdate(Listing o, String id) throws JSONException {
        return build(o, 4, o.changedBy);
    }

    public final String groupRename(Listing o, String id) throws JSONException {
        return build(o, 5, o.changedBy);
    }

    public final String groupSetAdmin(Listing o, String id, boolean add) throws JSONException {
        return build(o, add ? 6 : 7, o.changedBy);
    }

    public final String groupSetMuted(Listing o, String id, boolean muted) throws JSONException {
        return build(o, muted ? 9 : 8, o.changedBy);
    }

    /** Action 10: a member removal like action 3. */
    public final String groupSetPhoto(Listing o, String id) throws JSONException {
        return build(o, 10, o.changedBy);
    }

    /** Action 11: my availability status in the group. */
    public final String groupLeave(Listing o, String id) throws JSONException {
        return build(o, 11, o.changedBy);
    }
}
