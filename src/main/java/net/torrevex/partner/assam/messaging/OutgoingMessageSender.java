/*
 * Saves outgoing messages and advances each one through its send stages. sendMessage stores the
 * bundle, either scheduled or immediate, and for a subscribed account hands it to a SendThread.
 * processOutgoing reads the stored sendStatus as the next stage: 0 uploads the header and
 * registers its id with ServerAckHandler, and 2 and above upload an attachment. A value equal to
 * bodyPartCount marks completion and informs the activity. notifyRecipients posts a sent event and
 * queues lookups for recipients who lack contact details.
 */
package net.torrevex.partner.assam.messaging;

import java.util.TreeMap;
import java.util.Vector;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.list.MessageScheduler;
import net.torrevex.partner.assam.attachment.MailboxEncoder;
import net.torrevex.partner.assam.connection.ContactSender;
import net.torrevex.partner.assam.model.Attachment2;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.network.ProfileApi;
import net.torrevex.partner.assam.store.MessageManager;
import net.torrevex.partner.assam.store.MessageRecords;
import net.torrevex.partner.assam.store.RecipientQueries;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.database.RecipientMapper;
import net.torrevex.partner.assam.util.EventBus;

public final class OutgoingMessageSender {
	ContactMapper contactStore = ContactMapper.getInstance();
	private static TreeMap<String,String> headerCache = new TreeMap<>();

	/**
	 * ServerAckHandler and DeliveryStatusHandler call back in here after each reply, so each call
	 * runs at most one stage.
	 */
	public static void processOutgoing(int key){
		if (CashewnutApplication.isNetworkConnected()) {
			try {
				Message msg = MessageRecords.loadMessage(key, true);
				if (msg != null) {

                    int protocolIndex = msg.sendStatus;
					// -1 is the value sendMessage and ServerAckHandler store on failure, and it
					// skips both blocks; a sendStatus already equal to bodyPartCount goes straight
					// to the completion block.
					if(protocolIndex!=-1 && protocolIndex < msg.bodyPartCount) {
						
						// Every attachment stage folds into case 2: sendStatus 3 with
						// bodyPartCount 5 still goes to AttachmentResponseHandler.
						if(protocolIndex>1)
							protocolIndex = 2;
						MessagingCoordinator messagingCoordinator = MessagingCoordinator.getInstance();
						switch (protocolIndex) {
							case -1:
                                break;
							//message header upload
							case 0:
								ServerAckHandler handler = MessagingCoordinator.getAckHandler();

								try {
									Mailbox mailbox = MessageManager.loadMessageBundle(key);
									String id = "header-" + ResponseDispatcher.getInstance().nextId();
									// Registered before encoding so the header reply can be
									// matched; the entry stays even if encoding then throws.
									handler.pendingIds.put(id, key);

									MailboxEncoder encoder = new MailboxEncoder();
									String payload = encoder.encode(mailbox, id);
									if(CashewnutApplication.isNetworkConnected())
                                        ResponseDispatcher.getInstance().send(payload, id, 0, null);
								} catch (Exception e) {
									e.printStackTrace();
								}

							// Case 0 falls through to here, which only breaks.
							case 1:
								break;
							//attachment process use case
                            case 2:
								AttachmentResponseHandler.uploadAttachment(key);
								break;
	
							default:
								break;
						}
					}
					// protocolIndex equals sendStatus here unless it was folded to 2, and a folded
					// value can't equal bodyPartCount because it was below it.
					if(protocolIndex!=-1 && protocolIndex == msg.bodyPartCount){
						msg.sendStatus = protocolIndex;
						MessageRecords.updateMessage(msg, msg.localId);
						if (protocolIndex != -1 && protocolIndex == msg.bodyPartCount) {
							try {
								String ownerId = AccountMapper.getInstance().getAccount().cashewnutId;
								Vector<String> cc = RecipientQueries.getGroupMembers(msg.localId);
								// The activity gets RESULT_PENDING only when the owner sent the
								// message and is its sole group member, otherwise RESULT_TIMEOUT,
								// and nothing when no activity instance exists.
								if (ownerId.equals(msg.senderId) && cc.size() == 1 && cc.contains(ownerId) && CashewnutActivity.instance != null) {
									CashewnutActivity.instance.onEvent(msg, Mailbox.RESULT_PENDING);

								} else if (CashewnutActivity.instance != null) {
									CashewnutActivity.instance.onEvent(msg, Mailbox.RESULT_TIMEOUT);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	
	public final int sendMessage(Mailbox request) {
        int result = -1;
     	// With scheduleTime 7 s ahead the test holds and the message goes to the scheduler; at 4 s
     	// ahead it is handled as immediate.
     	if(System.currentTimeMillis() + 5000L < request.message.scheduleTime){
			request.message.kind = Mailbox.TYPE_TEXT;
            MessageManager store = new MessageManager();
			// saveMessageAll returns the local key, or -1 on failure, which skips every later
			// step.
			result = store.saveMessageAll(request);
            MessageScheduler sched = MessageScheduler.getInstance();
            sched.putScheduledTime(result, request.message.scheduleTime);
		} else {
			// Immediate sends clear scheduleTime to -1 and take the kind from the selected index.
			request.message.scheduleTime = -1L;
			request.message.kind = request.selectedIndex;
            MessageManager store = new MessageManager();
			result = store.saveMessageAll(request);
		}

		if (result != -1) {
			try {
				ProfileApi.ensureLoaded();
				if (ProfileApi.isSubscribed()) {
					SendThread thread = new SendThread(this, request, result);
					thread.start();
				} else {
				    // For an unsubscribed account, the saved message gets sendStatus -1,
				    // recipients are notified and a toast is shown in place of a send thread.
				    Message msg = request.message;
					msg.sendStatus = -1;
                    new MessageRecords().updateMessage(msg, result);
                    notifyRecipients(msg);
					CashewnutApplication.showLongToast(CashewnutApplication.application, CashewnutActivity.appContext.getString(R.string.compose_activate_subscription));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	return result;
    }
	
	public final void notifyRecipients(Message msg){
		try{
			// The sent event goes out before the recipient checks.
			EventBus.getInstance().post(EventBus.EVENT_MESSAGE_SENT, new Object[]{msg});
			RecipientMapper mapper = RecipientMapper.getInstance();
			Vector<Attachment2> vector = mapper.getRecipientsByMessageId(msg.localId);
			for(int i=0; i < vector.size(); i++){
				Attachment2 rec = vector.elementAt(i);
                net.torrevex.partner.assam.model.Contact contact = contactStore.getContact(rec.cashewnutId);
				// Only a recipient whose phone and email are both null or blank is queued for a
				// contact fetch.
				if((contact.phone==null || contact.phone.trim().length() <= 0)
						&& (contact.email==null || contact.email.trim().length() <= 0))
					ContactSender.getInstance().enqueueContact(rec.cashewnutId.trim());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
