/*
 * Applies server flag replies to stored contact messages. The constructor subscribes to EventBus
 * and caches the current account id. For events whose key starts with "CONTACT_Flags" and whose
 * JSON status is 0, each key of the "data" object is treated as a server message id. The action
 * registered under the event key in pendingActions then decides the result. Action 2 stores flags
 * 2. Action 1 marks the message accepted, then sets the individual and acceptance status to 1 on
 * the other party's phone and email records. Callers must fill pendingActions before the reply
 * arrives.
 */
package net.torrevex.partner.assam.contacts;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.callback.EventBus;
import net.torrevex.partner.assam.callback.MessageListener;
import net.torrevex.partner.assam.connection.ContactSender;
import net.torrevex.partner.assam.contacts.database.ContactMessageDb;
import net.torrevex.partner.assam.contacts.database.ContactRequestDb;
import net.torrevex.partner.assam.contacts.database.EmailDb;
import net.torrevex.partner.assam.contacts.database.PhoneNumberDatabase;
import net.torrevex.partner.assam.contacts.model.ContactRecord;
import net.torrevex.partner.assam.contacts.model.ContactRequest;
import net.torrevex.partner.assam.database.AccountMapper;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactFlagsHandler implements MessageListener {

	/**
	 * Keyed by the full event key, not by server id. Entries are never removed here.
	 */
	public HashMap<String, ContactActionInfo> pendingActions;
    /**
     * Stays "" if the account lookup fails. The other-party choice below then always picks the
     * recipient whenever the recipient is non-empty.
     */
    private String currentUserId = "";
    
    public ContactFlagsHandler() {
        this.pendingActions = new HashMap<String, ContactActionInfo>();
        
        try {
            EventBus.getInstance().addListener(this);
            AccountMapper accMapper = AccountMapper.getInstance();
            this.currentUserId = accMapper.getAccount().cashewnutId;
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }
    @Override
	public void onMessage(String key, String message) {
    	
    	if(key.startsWith("CONTACT_Flags")) {
    		try {
    					JSONObject jsobj = new JSONObject(message);
    					// A missing or non-integer "status" throws JSONException, which is caught
    					// below and ends processing of the whole event.
    					int status = jsobj.getInt("status");
    					System.out.println("The status is :" + status);
    					// Any non-zero status is only printed and ignored.
    					if(status == 0) {
    						JSONObject data =  (JSONObject)jsobj.get("data");
    						Iterator<String> itr = data.keys();
    						while(itr.hasNext()) {
    							String serverId = itr.next(); 
    							
    							System.out.println("The server id is:" + serverId);
    							// The same actionInfo is used for every server id in the reply. A
    							// reply with no registered action (e.g. after a restart) is skipped.
    							ContactActionInfo actionInfo = pendingActions.get(key);
    							if (actionInfo == null) continue;
				                
				                int action = actionInfo.action;
				                // Actions other than 1 and 2, including the default 0, change
				                // nothing for this server id.
				                if(action == 2) {
				                    ContactMessageDb messageDb = ContactMessageDb.getInstance();
				                    ContactRequest request = messageDb.findMessage(serverId, false);
				                    request.flags = 2;
				                    messageDb = ContactMessageDb.getInstance();
				                    // The server id is passed as the update key.
				                    messageDb.updateMessage(request, serverId, false);
				                }
				                else if(action == 1) {
				                    ContactMessageDb messageDb = ContactMessageDb.getInstance();
				                    ContactRequest request = messageDb.findMessage(serverId, false);
				                    request.flags = 1;
				                    
				                    // When online, the sender is queued with ContactSender and the
				                    // local message row is deleted. When offline, the row is kept
				                    // with flags 1 instead.
				                    if(CashewnutApplication.isNetworkConnected()) {
				                        ContactSender.getInstance().enqueueContact(request.sender);
				                        messageDb = ContactMessageDb.getInstance();
				                        messageDb.deleteMessageByServerId(serverId);
				                    }
				                    else {
				                        messageDb = ContactMessageDb.getInstance();
				                        messageDb.updateMessage(request, serverId, false);
				                    }
				                    
				                    String accId = "";
				                    // Picks the party that is not the current user. For example,
				                    // with currentUserId "u1", recipient "u2" gives "u2", while
				                    // recipient "u1" gives the sender.
				                    if(!currentUserId.equals(request.recipient))
				                        accId = request.recipient;
				                    else
				                        accId = request.sender;
				                    
				                    String cashewNutId = accId;
	        		                PhoneNumberDatabase mDb = PhoneNumberDatabase.getInstance();
					                Vector<ContactRecord> vecRecord = mDb.findByCashewId(cashewNutId);
					                if(vecRecord.size()>0) {
					                	for(int j =0 ; j < vecRecord.size(); j++) {
					                		ContactRecord record = vecRecord.get(j);
					                		// The phone record is saved with individualStatus 1
					                		// before its request row is rewritten. The request row
					                		// is keyed by the record's contactRequestId, which is
					                		// also copied into contactId.
					                		record.individualStatus = 1;
					                		PhoneNumberDatabase.getInstance().update(record);
					
						                	//Adding phone number key
					                		String requestId = record.contactRequestId;
					                		record.contactId = requestId;
						                    record.acceptanceStatus = 1;
						                    ContactRequestDb.getInstance().updateRequest(record, requestId);
						                }
					                }
					                
				                     EmailDb emaildb = EmailDb.getInstance();
				                     Vector<ContactRecord> emailvec = emaildb.findByCashewId(cashewNutId);
				                     if(emailvec.size() > 0 ) {
				                    	
				                 		for(int i =0 ; i < emailvec.size(); i++) {
				                 			ContactRecord emailRecord = emailvec.get(i);
				                 			// Mirrors the phone loop for email records: it saves
				                 			// individualStatus 1 through updateEmail, then marks
				                 			// the request row keyed by contactRequestId as
				                 			// accepted.
				                 			emailRecord.individualStatus = 1;
				                 			EmailDb.getInstance().updateEmail(emailRecord);
				                 			
				                 			//Adding email key
				                 			String emailKey = emailRecord.contactRequestId;
				                 			emailRecord.contactId = emailKey;
				                 			emailRecord.acceptanceStatus = 1;
				                 			ContactRequestDb.getInstance().updateRequest(emailRecord, emailKey);
				                 			
				                 		}
				                     }
				                    
				                }
    						}
    					}
	               } catch (NumberFormatException e) {
	            	   // Parse failures are only logged, and any server ids not yet reached in
	            	   // this reply are left unprocessed.
	            	   e.printStackTrace();
	               } catch (JSONException e) {
	            	   e.printStackTrace();
	               }
    	}
    }
}
