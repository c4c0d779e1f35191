/*
 * Runs a message's first send on a background thread. It saves the message to ResendQueue, then
 * notifies recipients and calls processOutgoing. Offline, it first stores sendStatus -1 and then
 * makes the same two calls in reverse order.
 */
package net.torrevex.partner.assam.messaging;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.ResendQueue;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.store.MessageManager;
import net.torrevex.partner.assam.store.MessageRecords;

import org.json.JSONException;

final class SendThread extends Thread {
    final OutgoingMessageSender owner;
    final Mailbox request;
    final int messageId;

    SendThread(OutgoingMessageSender owner, Mailbox request, int messageId) {
        this.owner = owner;
        this.request = request;
        this.messageId = messageId;
    }
    
	@Override
	public final void run(){
		try {
            ResendQueue.getInstance().saveMessage(request.message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

		//if network enabled, notify recipients before uploading
        if(CashewnutApplication.isNetworkConnected()) {
            owner.notifyRecipients(request.message);

            owner.processOutgoing(messageId);
        }else{
			// processOutgoing does no work while offline, so this stored -1 is what records that
			// the message has not gone out.
			request.message.sendStatus = -1;
			MessageRecords.updateMessage(request.message, messageId);
            owner.processOutgoing(messageId);
            owner.notifyRecipients(request.message);
		}
	}

}
