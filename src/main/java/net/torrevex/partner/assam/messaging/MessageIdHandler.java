package net.torrevex.partner.assam.messaging;

import java.util.HashMap;

import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.store.MessageManager;
import net.torrevex.partner.assam.store.MessageRecords;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageIdHandler implements ResponseListener {

	/**
	 * Request key to bundle id. No code in this class adds entries, so onResponse only acts on
	 * keys put here from elsewhere.
	 */
	private HashMap<String, Integer> pendingIds;

	public MessageIdHandler() {
		pendingIds = new HashMap<String, Integer>();
		try {
			final ResponseDispatcher instance = ResponseDispatcher.getInstance();
			instance.addListener(this);
		} catch (Exception exception) {
		}
	}

	@Override
	public final void onResponse(final String s, final String response) {
		if (pendingIds.containsKey(s)) {
			if (response == null || !response.equals("-1")) {
				try {
					JSONObject object = new JSONObject(response);
					if (object.has("msg_id")) {
						int byPosition = Integer
								.parseInt(new StringBuilder().append(
										pendingIds.get(s)).append("")
										.toString());
						Message message = MessageManager.loadMessageBundle(byPosition).message;
						message.sendStatus++;
						message.serverId = Integer.parseInt(new StringBuilder().append(
								object.get("msg_id")).append("").toString());
						MessageRecords.updateMessage(message, byPosition);
						new OutgoingMessageSender();
						OutgoingMessageSender.processOutgoing(byPosition);
					}
				} catch (JSONException exception) {
					exception.printStackTrace();
				}
			}
		}
	}
}
