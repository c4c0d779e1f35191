/*
 * Handles contact messages pushed on the "contact_header" channel of EventBus. A message comes in
 * one of two shapes. The first carries a "header" object with id and status. In that shape,
 * unknown messages or those with status -1 go to processNewMessage, known ones go to
 * applyContactStatus, and a newer sync time is saved in preferences. The second shape carries id
 * and status at top level and only updates messages already stored. processNewMessage stores the
 * message and copies its flags onto matching email and phone contact rows. It then either queues a
 * contact request, for flags 1, or pushes a profile update and, for incoming requests, posts a
 * notification. The currentUserId loaded in the constructor decides who the other party is
 * throughout.
 */
package net.torrevex.partner.assam.contacts;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.LauncherActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.RequestsActivity;
import net.torrevex.partner.assam.callback.EventBus;
import net.torrevex.partner.assam.callback.MessageListener;
import net.torrevex.partner.assam.connection.ContactSender;
import net.torrevex.partner.assam.contacts.database.ContactMessageDb;
import net.torrevex.partner.assam.contacts.database.ContactRequestDb;
import net.torrevex.partner.assam.contacts.database.EmailDb;
import net.torrevex.partner.assam.contacts.database.PhoneNumberDatabase;
import net.torrevex.partner.assam.contacts.json.MessageParser;
import net.torrevex.partner.assam.contacts.model.ContactRecord;
import net.torrevex.partner.assam.contacts.model.ContactRequest;
import net.torrevex.partner.assam.contacts.ui.SuggestionsFragment;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.store.SettingsStore;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.preferences.PreferencesManager;
import net.torrevex.partner.assam.util.DebugLog;

import org.json.JSONObject;

public final class ContactMessageHandler implements MessageListener {

    /**
     * These three fields stay "" when the constructor's lookups fail. Comparisons against
     * currentUserId then treat the current user as neither sender nor recipient.
     */
    private String currentUserId = "";
    private String accountName = "";
    private String serverHost = "";

    SuggestionsFragment contactsView = new SuggestionsFragment();
	/**
	 * Public and static, so other code can read the channel name. onMessage ignores every other
	 * channel.
	 */
	public static String contactHeaderKey = "contact_header";
    
	public ContactMessageHandler() {
		try {
			 EventBus.getInstance().addListener(this);
             AccountMapper accMapper = AccountMapper.getInstance();
             this.currentUserId = accMapper.getAccount().cashewnutId;
             
             UserAccount userMgr = UserAccount.getInstance();
             UserProfile profile = userMgr.loadUser();
             // The profile's record and password are kept as accountName and serverHost, and are
             // passed as-is to updateContactProfile.
             this.accountName = profile.record;
             this.serverHost = profile.password;
             
        } catch(Exception e) {
            e.printStackTrace();
        }
	}
		
	@Override
	public void onMessage(String channel, String message) {
		if(!channel.equals(contactHeaderKey))
			return;
        try {
        	 JSONObject object = new JSONObject(message);
        	 if(object.has("header")) {
	            JSONObject header = (JSONObject)object.get("header");
	            // An empty header skips the message lookup, but the sync-time update below still
	            // runs.
	            if(header.length() > 0) {
	                String id = header.getString("id");
	                int status = header.getInt("status");
	                
	                ContactMessageDb messageDb = ContactMessageDb.getInstance();
	                ContactRequest oldRequest = messageDb.findMessage(id, false);
	                // A stored message with status -1 is handled as if it were new, so it is
	                // parsed and inserted again.
	                if(oldRequest == null || oldRequest.status == -1) {
	                	processNewMessage(message);
	                } else {
	                	applyContactStatus(oldRequest, status);
	                }
	            }
	            
	            try
	                {
	                    // The sync time is stored only when it is later than the saved one, or
	                    // when nothing is saved yet. Both are parsed with the same pattern, so
	                    // they are compared as instants rather than as text.
	                    String th = net.torrevex.partner.assam.parser.MessageParser.parseSyncTime(message);
	                    if(th != null && !th.trim().equals("")) {
	                        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                        Date date = sdf.parse(th);
	                        String cTime = getLastMessageSyncTime();
	                        // If the saved value cannot be parsed, parse throws. The catch below
	                        // then skips the update and leaves the old value in place.
	                        if(cTime == null || cTime.trim().equals("") || (date.compareTo(sdf.parse(cTime)) > 0)) {
	                            SharedPreferences.Editor editor = PreferencesManager.getInstance(CashewnutApplication.application).store.edit();
	                            
	                            // Must match the preference key read in getLastMessageSyncTime, or
	                            // the newer-than check compares against nothing.
	                            String m_sync_mailbox_time = "lastMessageSyncTime";    
	                            editor.putString(m_sync_mailbox_time,th);
	                            editor.commit();
	                        }
	                    }
	                }
	                catch(Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        else {
	            // The flat form needs both id and status. A missing field throws and is caught by
	            // the outer handler.
	            String id = object.getString("id");
	            int status = object.getInt("status");

	            ContactMessageDb messageDb = ContactMessageDb.getInstance();
	            ContactRequest oldRequest = messageDb.findMessage(id, false);
	            // Unknown messages are not inserted in this form. Only stored messages whose
	            // status is not -1 are updated.
	            if(oldRequest != null && oldRequest.status != -1) {
	            	applyContactStatus(oldRequest, status);
	            }

            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Stores a newly seen message and reacts to it. Every follow-up step depends on the insert
	 * succeeding.
	 */
	private void processNewMessage(String message) {
        ContactRequest details = MessageParser.parseMessage(message);
        ContactMessageDb messageDb = ContactMessageDb.getInstance();
        long rId = messageDb.insertMessage(details);
        
        try
        {	
        	// The row id is compared as an int with -1, and a -1 result skips all follow-up work.
        	if((int)rId != -1) {
            	// Email contacts are matched on the message's avatarUrl. Each match gets
            	// acceptanceStatus equal to the message flags, on the request row keyed by its
            	// contactRequestId.
            	if(details.avatarUrl != null) {
                	String emailAdd = details.avatarUrl;
                	EmailDb emaildb = EmailDb.getInstance();
                	Vector<ContactRecord> contactEmailvec = emaildb.findByEmail(emailAdd);
                	if(contactEmailvec.size() > 0) {
                		for(int i = 0 ; i < contactEmailvec.size(); i++) {
                			ContactRecord emailContact = contactEmailvec.get(i);
                			emailContact.contactId = emailContact.contactRequestId;
                			emailContact.acceptanceStatus = details.flags;
                			ContactRequestDb.getInstance().updateRequest(emailContact, emailContact.contactRequestId);
                		}
                	}
            	}
            	if(details.key != null) {
                	String key = details.key;
                	PhoneNumberDatabase mdb = PhoneNumberDatabase.getInstance();
                	// Phone contacts are matched by passing the message key to
                	// findByContactRequestId, and not by phone number.
                	Vector<ContactRecord> contactKeyvec = mdb.findByContactRequestId(key);
                	if(contactKeyvec.size()>0) {
                		for(int k = 0 ; k <  contactKeyvec.size(); k++) {
                			ContactRecord phoneContact = contactKeyvec.get(k);
                            phoneContact.contactId = phoneContact.contactRequestId;
                            phoneContact.acceptanceStatus = details.flags;
                            ContactRequestDb.getInstance().updateRequest(phoneContact, phoneContact.contactRequestId);
                			
                		}
                	}
            	}
                // With flags 1, the other party is sent a contact request. The profile update and
                // notification below are skipped in that case.
                if(details.flags == 1) {
                    if(!currentUserId.equals(details.recipient)) {
                        sendContactRequest(details.recipient);
                    }
                    else {
                        sendContactRequest(details.sender);
                    }
                }
                else {
		        	try { 
		        		// The profile update is attempted only when online. A failure is logged
		        		// and does not stop the notification.
		        		if(CashewnutApplication.isNetworkConnected()) {
		        			AccountHandler accountHandler = AccountHandler.getInstance();
		            		accountHandler.updateContactProfile( accountName, serverHost, currentUserId, details);
		        		}
		             }
		             catch (Exception ex) {
		            	   ex.printStackTrace();
		             }
	                // Only messages addressed to the current user raise a notification and an
	                // activity event.
	                if(currentUserId.equals(details.recipient)) {              
	                    CashewnutApplication ctx = CashewnutApplication.getInstance();
	    				try
	    				{
	    					// Fills in the shared application and notification manager fields when
	    					// they are still null, so that later code can use them.
	    					if(CashewnutApplication.application == null)
	    						CashewnutApplication.application = ctx;
	    					
	    					if(CashewnutApplication.notificationManager == null)
	    						CashewnutApplication.notificationManager = (NotificationManager) CashewnutApplication.application.getSystemService(Context.NOTIFICATION_SERVICE);
	    					
	    					ActivityManager am = (ActivityManager) CashewnutApplication.application.getSystemService(Context.ACTIVITY_SERVICE);
	    					List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
	    					
	    					// Open the launcher unless another screen of this app is in front
	    					ComponentName componentInfo = taskInfo.get(0).topActivity;
	    					// True when another app is in front or this app's launcher is on top.
	    					// The tap then opens LauncherActivity; otherwise it opens
	    					// RequestsActivity.
	    					boolean fRetVal = !componentInfo.getPackageName().equals(CashewnutApplication.application.getPackageName()) || componentInfo.getClassName().equals("net.torrevex.partner.assam.LauncherActivity");
	    					CashewnutApplication.counter = 1;
	    					
	    					Intent notificationIntent = null;
	    					if(fRetVal)
	    						notificationIntent = new Intent(CashewnutApplication.application, LauncherActivity.class);
	    					else
	    						notificationIntent = new Intent(CashewnutApplication.application, RequestsActivity.class);
	    							
	    					
	    					// Cancels the previous notification before making a new id. The id
	    					// comes from currentTimeMillis truncated to int, and it also serves as
	    					// the PendingIntent request code, which keeps each notification's
	    					// intent distinct.
	    					CashewnutApplication.notificationManager.cancel(CashewnutApplication.notificationId);
	    					CashewnutApplication.notificationId = (int) System.currentTimeMillis();
	    					PendingIntent contentIntent = PendingIntent.getActivity(CashewnutApplication.application, CashewnutApplication.notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    					String contentTitle = CashewnutApplication.appContext.getString(R.string.app_name);
	    					String contentText = CashewnutApplication.appContext.getString(R.string.app_receive_request);
	    					Notification notification = new NotificationCompat.Builder(CashewnutApplication.application)
								
								.setSmallIcon(R.drawable.ic_stat_name)
								.setContentTitle(contentTitle)
								.setContentText(contentText)
								.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
								.setContentIntent(contentIntent)
								.build();
	    					
	    					CashewnutApplication.lastNotification = notification;
	    					// Auto-cancel removes the notification once it is tapped.
	    					CashewnutApplication.lastNotification.flags |= Notification.FLAG_AUTO_CANCEL;
	    					
	    					Settings2 settings = SettingsStore.loadSettings();
	    					// playNotification 1 adds sound, 2 adds vibration and 3 adds both.
	    					// Null settings or any other value add neither.
	    					if(settings != null && settings.playNotification == 1) {
	    						CashewnutApplication.lastNotification.defaults |= Notification.DEFAULT_SOUND;
	    					}
	    					else if(settings != null && settings.playNotification == 2) {
	    						CashewnutApplication.lastNotification.defaults |= Notification.DEFAULT_VIBRATE;
	    					}
	    					else if(settings != null && settings.playNotification == 3) {
	    						CashewnutApplication.lastNotification.defaults |= Notification.DEFAULT_SOUND;
	    						CashewnutApplication.lastNotification.defaults |= Notification.DEFAULT_VIBRATE;
	    					}
	
	    					CashewnutApplication.notificationManager.notify(CashewnutApplication.notificationId, CashewnutApplication.lastNotification);
	    				}
	    				catch(Exception ex)
	    				{
	    					// Any notification failure is only logged, and the activity event
	    					// below is still attempted.
	    					DebugLog.log(CashewnutApplication.logPrefix + ex.getMessage());
	    				}
	    				
	        			if(CashewnutActivity.instance != null) {
	        				// The visible main activity, if any, receives the new request with
	        				// RESULT_SKIPPED.
	        				try { CashewnutActivity.instance.onEvent(details, Mailbox.RESULT_SKIPPED); }
	    					catch(Exception ee) {
	    					    ee.printStackTrace();
	    					} 
	        			}
	                }
                
                }
        	}
        }
        catch(Exception e) {
            e.printStackTrace();
        }
	}


	
	/**
	 * Applies a status change to a stored message, saving it by its serverId. Status 2 only stores
	 * flags 2. Status 1 stores flags 1, queues a contact request to the other party and marks that
	 * party's phone and email records as accepted. Any other status changes nothing.
	 */
	private void applyContactStatus(ContactRequest request, int status) {
		try
        {
	        if(status == 2) {
	            request.flags = 2;
	            
	            ContactMessageDb messageDb = ContactMessageDb.getInstance();
	            messageDb.updateMessage(request, request.serverId, false);
	        }
	        else if(status == 1) {
	            request.flags = 1;
	            
	            ContactMessageDb messageDb = ContactMessageDb.getInstance();
	            messageDb.updateMessage(request, request.serverId, false);
	                
	            String accId = "";
	            // Chooses the party that is not the current user, the same way as in
	            // ContactFlagsHandler.
	            if(!currentUserId.equals(request.recipient))
	                accId = request.recipient;
	            else
	                accId = request.sender;
	                
	            // Unlike the flags handler, this keeps the message row and queues through
	            // sendContactRequest, which may skip the enqueue.
	            sendContactRequest(accId);
	            
	            String cashewNutId = accId;
                PhoneNumberDatabase mDb = PhoneNumberDatabase.getInstance();
                Vector<ContactRecord> vecRecord = mDb.findByCashewId(cashewNutId);
                if(vecRecord.size()>0) {
                	for(int j =0 ; j < vecRecord.size(); j++) {
                		ContactRecord record = vecRecord.get(j);
                		record.individualStatus = 1;
                		// Each phone record is saved with individualStatus 1, and its request row,
                		// keyed by contactRequestId, then gets acceptanceStatus 1.
                		PhoneNumberDatabase.getInstance().update(record);

                		//Adding phone number key
	                	String key = record.contactRequestId;
	                	record.contactId = key;
	                    record.acceptanceStatus = 1;
	                    ContactRequestDb.getInstance().updateRequest(record, key);
	                }
                }
                
             EmailDb emaildb = EmailDb.getInstance();
             Vector<ContactRecord> emailvec = emaildb.findByCashewId(cashewNutId);
             if(emailvec.size() > 0 ) {
            	
         		for(int i =0 ; i < emailvec.size(); i++) {
         			ContactRecord emailRecord = emailvec.get(i);
         			emailRecord.individualStatus = 1;
         			// Same two-step update for email records, using updateEmail for the first
         			// save.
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
        catch(Exception ed)
        {
            ed.printStackTrace();
        }
	}
	/**
	 * Queues the given id with ContactSender when the local contact has no cashewnutId. It does
	 * the same when the contact has a cashewnutId but no email. A contact with both is not queued.
	 * For example, cashewnutId "abc" with email "" is queued.
	 */
	private static void sendContactRequest(String cashewNutId) {
		
		
		try
		{
			// A null, empty or whitespace-only id returns before any lookup.
			if(cashewNutId == null || cashewNutId.trim().equals(""))
				return;
			
			  ContactMapper contactMapper = ContactMapper.getInstance();
	          Contact contact = contactMapper.getContact(cashewNutId);
	          String cashewId = contact.cashewnutId;
	          String email = contact.email;
	          if(cashewId == null || cashewId.trim().length() <= 0) { 
	        	try        	  
	              {
	                  // The id is trimmed before queueing, so " abc " is queued as "abc".
	                  ContactSender.getInstance().enqueueContact(cashewNutId.trim());
	              }
	              catch(Exception e) {
	                  e.printStackTrace();
	              }
	          }
	          else if(email == null || email.trim().equals("")) { 
	        	
	          	  try
	          	  {
	                  ContactSender.getInstance().enqueueContact(cashewNutId.trim());
	          	  }
	          	  catch(Exception e) {
	                  e.printStackTrace();
	          	  }
	          }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	 /**
	  * Returns the saved sync time, or "" when none is stored or the preferences cannot be read.
	  * onMessage treats "" as no previous sync.
	  */
	 public static String getLastMessageSyncTime() {
	        String mtime = "";
	        try
	        {            
	            PreferencesManager prefManager = PreferencesManager.getInstance(CashewnutApplication.application);
	            String m_sync_mailbox_time = "lastMessageSyncTime";
	            mtime = prefManager.store.getString(m_sync_mailbox_time, "");
	        }
	        catch(Exception e) {
	         e.printStackTrace();
	        }
	        return mtime;
	    }
}
