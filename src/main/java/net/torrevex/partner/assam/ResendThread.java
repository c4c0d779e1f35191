package net.torrevex.partner.assam;

import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.messaging.DeliveryStatusHandler;
import net.torrevex.partner.assam.messaging.OutgoingMessageSender;
import net.torrevex.partner.assam.messaging.ResponseDispatcher;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.preferences.PreferencesManager;
import net.torrevex.partner.assam.store.MessageRecords;

import org.json.JSONObject;

/* Goes once through the queued messages and resends those not yet done;
 * finished ones are removed from the queue.
 */
public final class ResendThread extends Thread {
	/**
	 * One pass over the stored resend entries, pausing 1.5 s after each message found.
	 */
	final ResendQueue queue;
	private static DeliveryStatusHandler sharedHandler = null;

	public ResendThread(ResendQueue q) {
		queue = q;
	}

	public final void run() {
		PreferencesManager pref = PreferencesManager.getInstance(CashewnutApplication.application);
		SharedPreferences shared = pref.store;
		if (shared != null) {
			try {
				String jsonObject = null;
				TreeMap<String, String> store = new TreeMap<String, String>();
				JSONObject fromStore = null;
				JSONObject j = new JSONObject();
				jsonObject = shared.getString("resendMessages", j.toString());
				fromStore = new JSONObject(jsonObject);
				//Iterate through the entire set of messages that need to be resent
				Iterator<String> iterator = fromStore.keys();
				String key;
				while (iterator.hasNext()) {
					key = iterator.next();
					store.put(key, (String) fromStore.get(key));
				}
				// The TreeMap orders keys as strings, so "10" comes before "9".
				Map<String, String> treeMap = new TreeMap<String, String>(store);
				if (treeMap.size() > 0) {
					Iterator<?> iter = treeMap.entrySet().iterator();
					Message m; 
					DeliveryStatusHandler deliveryStatusHandler;
					while (iter.hasNext()) {
						Map.Entry<String, String> mEntry = (Map.Entry<String, String>) iter.next();
						key = mEntry.getKey();
						// Keys must parse as integers; a bad key throws and the outer catch ends
						// the whole pass.
						m = MessageDatabase.getInstance().getMessageById(Integer.parseInt(key));
						if (m != null) {
							// A sendStatus below 2 resets the count to RESULT_SUCCESS and saves
							// the message before the checks below.
							if (m.sendStatus < 2) {
								m.sendStatus = Mailbox.RESULT_SUCCESS;
								MessageRecords.updateMessage(m, m.localId);
							}
							// Finished (sendStatus == bodyPartCount) or ranked messages leave the queue
							// instead of being resent.
							if ((m.sendStatus == m.bodyPartCount) || (m.rank > 0)) {
								ResendQueue.removeMessage(m.localId, m);
							} else {
								// Without a cc list the message goes through the normal outgoing
								// path.
								if (m.clientParams.equalsIgnoreCase("") || (m.clientParams.length() <= 0)) {
									new OutgoingMessageSender().processOutgoing(m.localId);
								} else {
									JSONObject jsonObj = new JSONObject();
									jsonObj.put("data", m.clientParams);
									// With a cc list a cmd 15 request carrying the list is sent
									// instead.
									jsonObj.put("cmd", 15);
									// One handler serves every resend; each new one would stay registered for good.
									if (sharedHandler == null)
										sharedHandler = new DeliveryStatusHandler();
									deliveryStatusHandler = sharedHandler;
									try {
										String st = jsonObj.toString();
										int id = m.localId;
										ResponseDispatcher mgr = ResponseDispatcher.getInstance();
										// The id is recorded in pendingIds under the "resend-"
										// uuid so the reply can be matched to the message.
										String uuid = "resend-"+mgr.nextId();
										deliveryStatusHandler.pendingIds.put(uuid, id);
										ResponseDispatcher.getInstance();
										ResponseDispatcher.send(st, uuid, 0, null);
									} catch (Exception e) { 
										e.printStackTrace();
									}
								}
							}
							try {
								// Pause between messages to space out resends; an interruption is
								// logged and the pass goes on.
								Thread.sleep(1500);
							} catch (Exception e) {e.printStackTrace();}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
