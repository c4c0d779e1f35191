/*
 * Handles replies to message header uploads, whose ids OutgoingMessageSender put in pendingIds
 * mapped to local message keys. A "-1" reply marks the message failed. A JSON reply with msg_id
 * records the server id, sets sendStatus to 2 and calls processOutgoing to start the first
 * attachment or finish the message.
 */
package net.torrevex.partner.assam.messaging;

import java.util.HashMap;

import net.torrevex.partner.assam.ResendQueue;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.store.MessageManager;
import net.torrevex.partner.assam.store.MessageRecords;
import net.torrevex.partner.assam.database.RecipientMapper;
import net.torrevex.partner.assam.util.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerAckHandler implements ResponseListener {
	public HashMap<String, Integer> pendingIds = new HashMap<String, Integer>();

	public ServerAckHandler() {
		try {
			// Created by the MessagingCoordinator constructor; registering here is what lets it
			// see replies.
			ResponseDispatcher.getInstance().addListener(this);
		} catch (Exception e) {}
	}
	
	@Override
	public final void onResponse(String id, String response) {
		if(pendingIds.containsKey(id)){
			if(response!=null && response.equals("-1")){
				try{
					String idStr = ""+ String.valueOf(pendingIds.get(id));
					
					int messageId = Integer.parseInt(idStr);
					Message msgRecords = MessageRecords.loadMessage(messageId, true);
					if(msgRecords!=null){
						msgRecords.sendStatus = -1;
						MessageRecords.updateMessage(msgRecords, messageId);
						EventBus.getInstance().post(EventBus.EVENT_MESSAGE_FAILED, new Object[]{msgRecords});
					}
					// Returning leaves the id in pendingIds; only the JSON branch reaches the
					// removal below.
					return;
				} catch(NumberFormatException e){
					e.printStackTrace();
				}
			} else {
				try {
					JSONObject json = new JSONObject(response);
					if(json.has("msg_id")){
						String idStr = ""+ String.valueOf(pendingIds.get(id));
						
						int messageId = Integer.parseInt(idStr);
						Message msgRecords = MessageRecords.loadMessage(messageId, true);
						if(msgRecords!=null){
                            // Stage 2 is the first attachment stage, or completion when
                            // bodyPartCount is 2.
                            msgRecords.sendStatus = 2;
                            // The server-assigned id from "msg_id" is kept in serverId.
                            msgRecords.serverId = Integer.parseInt("" + json.get("msg_id"));
						    MessageRecords.updateMessage(msgRecords, messageId);
							EventBus.getInstance().post(EventBus.EVENT_MESSAGE_SENT, new Object[]{msgRecords});
                            //if no attachments, then no other pending update required
                            if(msgRecords.bodyPartCount < 3)
                                ResendQueue.getInstance().removeMessage(msgRecords.localId, msgRecords);


                            try{
                                if(json.has("recipients")){
                                    JSONArray recipients = json.getJSONArray("recipients");
                                    // Recipients in the reply are stored against the local key; a
                                    // failure here is printed and does not stop the next stage.
                                    RecipientMapper.getInstance().insertRecipients(recipients, Integer.valueOf(messageId));
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
							OutgoingMessageSender msgSender = new OutgoingMessageSender();
							// With bodyPartCount 2 this reaches the completion block; with 4 it
							// uploads the first attachment.
							msgSender.processOutgoing(msgRecords.localId);

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			pendingIds.remove(id);
		}
	}

}
