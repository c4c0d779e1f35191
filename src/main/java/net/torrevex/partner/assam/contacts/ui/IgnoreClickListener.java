/*
 * Click handler for a request row's ignore button, the same flow as the allow handler but with
 * action 2: online, it looks up the request by the tagged position, queues and sends the
 * serialized action under a new CONTACT_Flags reference id, then drops the row from the list;
 * offline, it shows a toast.
 */
package net.torrevex.partner.assam.contacts.ui;

import android.view.View;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.contacts.ContactActionInfo;
import net.torrevex.partner.assam.contacts.ContactFlagsHandler;
import net.torrevex.partner.assam.contacts.model.ContactRequest;
import net.torrevex.partner.assam.callback.EventBus;
import net.torrevex.partner.assam.callback.MessageHandlers;
import net.torrevex.partner.assam.serialization.RequestSerializer;
import net.torrevex.partner.assam.messaging.ResponseDispatcher;

final class IgnoreClickListener implements View.OnClickListener {
	
	final RequestAdapter adapter;
	
	IgnoreClickListener(RequestAdapter adapter){
		this.adapter = adapter;
	}

	@Override
	public final void onClick(View v) {

		try {
			if (CashewnutApplication.isNetworkConnected()) {
        
				int position = (Integer) v.getTag();
				String deleteId = ((ContactRequest) adapter.getItem(position)).serverId;
				
				// Writes the id to standard output only.
				System.out.println("The server id is :"+deleteId);
				
				ContactActionInfo action = new ContactActionInfo();
				// The request's server id is carried in requestId.
				action.requestId = deleteId;
				action.action = 2;
				ContactFlagsHandler handler = MessageHandlers.getInstance().getContacts();
				String json  = new RequestSerializer().toJson(action);
				String refId = "CONTACT_Flags-"
						+ EventBus.getInstance().generateUniqueId();
				// Stored under the same refId sent with the message, before sending, so the reply
				// can be matched back to this action.
				handler.pendingActions.put(refId, action);
				ResponseDispatcher.getInstance().send(json, refId, 0, null);
				// The list is the adapter's backing list, so removing from it and notifying
				// updates the view; the row goes before any reply arrives.
				adapter.requests.remove(position);
				adapter.notifyDataSetChanged();

			} else {
				CashewnutApplication
						.showShortToast(adapter.context.getApplicationContext(),
								adapter.context.getString(R.string.no_interner_connection));
			}
		} catch (Exception e) {
			// A failure before the removal, such as a tag that is not an Integer, is only printed
			// and leaves the row in place.
			e.printStackTrace();
		}

	}

}
