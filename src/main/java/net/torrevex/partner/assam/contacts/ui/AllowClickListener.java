/*
 * Click handler for a request row's allow button. When the network is up it finds the request by
 * the position in the button's tag, serializes a ContactActionInfo with action 1 and the request's
 * server id, records it in the contacts handler's pendingActions, sends it through
 * ResponseDispatcher and removes the row at once without waiting for a reply. Offline, it only
 * shows a toast.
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

final class AllowClickListener implements View.OnClickListener{

	final RequestAdapter adapter;
	
	AllowClickListener(RequestAdapter adapter){
		this.adapter = adapter;
	}


	@Override
	public final void onClick(View arg0) {

		try {
			if (CashewnutApplication.isNetworkConnected()) {
        
				// RequestAdapter.getView writes the row position into this tag on every bind.
				int position = (Integer) arg0.getTag();
				String acceptId = ((ContactRequest) adapter.getItem(position)).serverId;
				ContactActionInfo action = new ContactActionInfo();
				action.requestId = acceptId;
				action.action = 1;
				ContactFlagsHandler handler = MessageHandlers.getInstance().getContacts();
				String json  = new RequestSerializer().toJson(action);
				String refId = "CONTACT_Flags-"
						+ EventBus.getInstance().generateUniqueId();
				// Keyed by the refId sent just below, and put first, so the reply can be paired with
				// this action however fast it comes.
				handler.pendingActions.put(refId, action);
				ResponseDispatcher.getInstance().send(json, refId, 0, null);
				// Removal shifts later rows down; the refresh rebinds them with their new
				// positions as tags.
				adapter.requests.remove(position);
				adapter.notifyDataSetChanged();
			} else {
				CashewnutApplication
						.showShortToast(adapter.context.getApplicationContext(),
								adapter.context.getString(R.string.no_interner_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
