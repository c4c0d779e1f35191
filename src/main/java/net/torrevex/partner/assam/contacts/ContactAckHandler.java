/*
 * Turns server replies to locally created contact messages into a stored server id, and resets the
 * matching contact-request rows. The constructor registers the handler with ResponseDispatcher.
 * onResponse acts only on keys already present in messageIds. A key must start with "contact" and
 * the reply must not be "-1". For a reply carrying "msg_id", it loads the local message and
 * updates email and phone contact rows. It then saves the message with the server id.
 */
package net.torrevex.partner.assam.contacts;

import java.util.HashMap;
import java.util.Vector;

import net.torrevex.partner.assam.contacts.database.ContactMessageDb;
import net.torrevex.partner.assam.contacts.database.ContactRequestDb;
import net.torrevex.partner.assam.contacts.database.EmailDb;
import net.torrevex.partner.assam.contacts.database.PhoneNumberDatabase;
import net.torrevex.partner.assam.contacts.model.ContactRecord;
import net.torrevex.partner.assam.contacts.model.ContactRequest;
import net.torrevex.partner.assam.messaging.ResponseDispatcher;
import net.torrevex.partner.assam.messaging.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactAckHandler implements ResponseListener {

	/**
	 * Maps a response key to the local message id it answers. Entries must be added before the
	 * reply arrives, and are removed once a non-"-1" reply has been handled.
	 */
	public HashMap<String, Integer> messageIds;
	private HashMap<String, Vector<ContactActionInfo>> pendingByKey;
	
	public ContactAckHandler() {
		messageIds = new HashMap<String, Integer>();
		pendingByKey = new HashMap<String, Vector<ContactActionInfo>>();
		
		try
		{
			// A failure while registering is swallowed silently, and the handler then receives no
			// responses.
			ResponseDispatcher mgr = ResponseDispatcher.getInstance();
			mgr.addListener(this);
		}
		catch(Exception e)
		{ }
	}
	@Override
	public void onResponse(String key, String message) {
		
		if(!messageIds.containsKey(key))
			return;
		
		// A "-1" reply skips all processing and also leaves the key in messageIds.
		if(key.startsWith("contact")) {  
        	if(message == null || !message.equals("-1")) {
        		try {
            		JSONObject jsobj = new JSONObject(message);
		            if(jsobj.has("msg_id")) {
		                String id = ""+messageIds.get(key);
		                // Round-trips the stored Integer to its decimal text, e.g. 42 becomes
		                // "42", which is the id form findMessage and updateMessage are given.
		                String msgId = Integer.toString(Integer.parseInt(id)); 
		                
		                ContactMessageDb messageDb = ContactMessageDb.getInstance();
		                ContactRequest request = messageDb.findMessage(msgId,true);
		                
		                //For email
		                if(request.avatarUrl != null) {
		                    Vector<ContactRecord> emailContacts = EmailDb.getInstance().findByEmail(request.avatarUrl);
		                    if(emailContacts.size() > 0) {
		                        for(int i = 0; i < emailContacts.size(); i++) {
		                            ContactRecord contactRecord = emailContacts.get(i);
		                            contactRecord.contactId = contactRecord.contactRequestId;
		                            contactRecord.acceptanceStatus = 0;
		                            ContactRequestDb.getInstance().updateRequest(contactRecord, contactRecord.contactRequestId);
		                        }
		                    }
		                }
		                
		                //For phone number
		                if(request.key != null) {
		                	PhoneNumberDatabase phDb = PhoneNumberDatabase.getInstance() ;
		                	// Single quotes in the key are doubled before being placed in the SQL
		                	// literal, so O'Neil becomes O''Neil.
		                	Vector<ContactRecord> phoneContacts = phDb.queryPhoneNumbers("select * from  table_phone_number  where phone_number  =  '"+ request.key.replace("'", "''")+"'"); 
		                	if(phoneContacts.size() > 0) {
		                		for(int i = 0; i < phoneContacts.size(); i++) {
		                            ContactRecord contactRecord = phoneContacts.get(i);
		                            contactRecord.contactId = contactRecord.contactRequestId;
		                            contactRecord.acceptanceStatus = 0;
		                            ContactRequestDb.getInstance().updateRequest(contactRecord, contactRecord.contactRequestId);
		                        }
		                	}
		                }
		                
		                // The server id is set only after the contact rows are updated. The same
		                // true flag is passed to findMessage and updateMessage, so both use the
		                // same kind of id.
		                request.serverId = jsobj.getString("msg_id");
		                messageDb = ContactMessageDb.getInstance();
		                messageDb.updateMessage(request ,msgId, true);
		            }
        		}
	            catch(JSONException e) {
	                e.printStackTrace();
	            }
	            catch(Exception ed) {
	                ed.printStackTrace();
	            }
	            // Runs even when parsing threw, so a failed reply is not retried for this key.
	            messageIds.remove(key);
        	}
        }
    }
}
