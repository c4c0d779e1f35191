/*
 * Matches server replies about outgoing messages to local message records and moves each message
 * on. The constructor registers this handler with ResponseDispatcher, so onResponse sees every
 * reply, but it acts only on ids the sending side placed in pendingIds. A status of 0 with a
 * message_id either finishes the message or asks OutgoingMessageSender for its next stage. Any
 * other status runs the current stage again and posts a retry event.
 */
package net.torrevex.partner.assam.messaging;

import java.util.HashMap;

import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.store.MessageManager;
import net.torrevex.partner.assam.store.MessageRecords;
import net.torrevex.partner.assam.util.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeliveryStatusHandler implements ResponseListener {
	/**
	 * Maps a reply id to the local key of the message it belongs to.
	 */
	public HashMap<String, Integer> pendingIds = new HashMap<String, Integer>();

	public DeliveryStatusHandler() {
		try {
			ResponseDispatcher.getInstance().addListener(this);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	@Override
	public final void onResponse(String id, String response) {
		try{
			if(pendingIds.containsKey(id)){
				String idStr = ""+ String.valueOf(pendingIds.get(id));
				int sqlKey = Integer.parseInt(idStr);

				Message mBundle = MessageRecords.loadMessage(sqlKey, true);

				JSONObject json = new JSONObject(response);
				if(json.has("status")){
					// The status must arrive as a JSON integer, since the value is cast directly.
					int status = ((Integer)json.get("status")).intValue();
					if(status == 0){
						if(json.has("message_id")){
							int serverId = Integer.parseInt(json.getString("message_id"));
							
							if(mBundle!=null && mBundle.localId!=-1){
								// With no files bodyPartCount is 2, so the message finishes here
								// at once; with two files it is 4, and a sendStatus of 2 goes to
								// the else branch and on to the attachment stage.
								if(mBundle.sendStatus==mBundle.bodyPartCount || mBundle.bodyPartCount <= 2){
                                    mBundle.serverId = serverId;
									mBundle.sendStatus = mBundle.bodyPartCount;
									MessageRecords.updateMessage(mBundle, mBundle.localId);
                                    EventBus.getInstance().post(EventBus.EVENT_MESSAGE_SENT, new Object[]{mBundle});
								} else {
                                    OutgoingMessageSender msgSender = new OutgoingMessageSender();
                                    // Otherwise stages remain, so the next stage is driven from
                                    // the stored sendStatus value.
                                    msgSender.processOutgoing(mBundle.localId);
                                    EventBus.getInstance().post(EventBus.EVENT_MESSAGE_SENT, new Object[]{mBundle});
								}
							}
						}
					} else {
						if(mBundle!=null && mBundle.localId!=-1){
                            OutgoingMessageSender msgSender = new OutgoingMessageSender();
                            msgSender.processOutgoing(mBundle.localId);
                            EventBus.getInstance().post(EventBus.EVENT_MESSAGE_RETRY, new Object[]{mBundle});
						}
					}
				}
				// Reached only when no JSONException is thrown, so a reply that fails to parse
				// keeps its id pending.
				pendingIds.remove(id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
