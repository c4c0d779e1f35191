package net.torrevex.partner.assam.parser;

import net.torrevex.partner.assam.messaging.GroupResponseHandler;
import net.torrevex.partner.assam.model.Listing;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the server's group pushes into a Listing: an event ({"GRP_MSG":{...}}, whose member and
 * admin lists carry only what changed) or a whole group ({"GRP_CONF":{...}}).
 */
public final class GroupParser {

	public static Listing parseGroupMessage(String json) {
		return parse(json, "GRP_MSG");
	}

	public static Listing parseGroupConfig(String json) {
		return parse(json, "GRP_CONF");
	}

	// Fields the object lacks keep the Listing defaults.
	private static Listing parse(String json, String key) {
		Listing group = new Listing();
		try {
			JSONObject g = new JSONObject(json).getJSONObject(key);
			group.groupId = g.optString("group_id", group.groupId);
			group.title = g.optString("name", group.title);
			group.owner = g.optString("owner", group.owner);
			group.changedBy = g.optString("by", group.changedBy);
			group.status = g.optString("status", group.status);
			group.action = g.optInt("action", group.action);
			if (g.has("msg_id")) {
				group.messageId = Integer.parseInt(g.getString("msg_id"));
			}
			JSONArray members = g.optJSONArray("members");
			if (members != null) {
				group.members = members;
			}
			JSONArray admins = g.optJSONArray("admins");
			if (admins != null) {
				group.admins = admins;
			}
			JSONArray features = g.optJSONArray("features");
			if (features != null) {
				group.features = features;
			}
			if (g.has("creation_timestamp")) {
				group.createdAt = GroupResponseHandler.parseTimestamp(g.getString("creation_timestamp"));
			}
			if (g.has("last_update_timestamp")) {
				group.updatedAt = GroupResponseHandler.parseTimestamp(g.getString("last_update_timestamp"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return group;
	}
}
