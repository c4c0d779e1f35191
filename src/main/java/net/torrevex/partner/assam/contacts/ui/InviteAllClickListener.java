/*
 * Sends a contact request for every record grouped under one search result's key, then marks that
 * row's button as sent. Each record is addressed by phone number with the flag true when it has a
 * non-blank number, otherwise by email with the flag false. The position and button are fixed per
 * listener; ResultAdapter makes a new listener on each bind.
 */
package net.torrevex.partner.assam.contacts.ui;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.contacts.model.ContactRecord;
import net.torrevex.partner.assam.contacts.model.ContactRequest;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;

final class InviteAllClickListener implements View.OnClickListener {

	final SingleContactSearch.ResultAdapter adapter;
	final int position;
	final Button button;
	InviteAllClickListener(SingleContactSearch.ResultAdapter adapter, int position, Button button){
		this.adapter = adapter;
		this.position = position;
		this.button = button;
	}
	
	@Override
	public final void onClick(View v) {

			if (CashewnutApplication.isNetworkConnected()) {
		try {
			
			// The key is the row's string in the adapter's list; matchesByKey maps it to the
			// records ParseResponseRunnable grouped under it.
			ArrayList<ContactRecord> contacts = adapter.searchActivity.matchesByKey.get(adapter.items
					.get(position).toString());

			for (int i = 0; i < contacts.size(); i++) {
				ContactRecord contact = contacts.get(i);
				// A number made only of spaces counts as blank, so that record goes out by email.
				if(contact.phoneNumber!= null && !contact.phoneNumber.trim().equals("")){
				ContactRequest request = MessagingCoordinator.getInstance()
						.buildContact(SingleContactSearch.currentUserId, contact.cashewId, contact.phoneNumber,
								contact.serverCashewName, true);
				
				adapter.searchActivity.sendContactRequest(request);
				}else{
					ContactRequest request = MessagingCoordinator.getInstance()
							.buildContact(SingleContactSearch.currentUserId, contact.cashewId, contact.emailId,
									contact.serverCashewName, false);
					adapter.searchActivity.sendContactRequest(request);
				}
			}
			// Reached only if every send returned without throwing.
			button.setEnabled(false);
			button.setText(adapter.context.getString(R.string.req_sent));
			button.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
			}
			else{
				CashewnutApplication
				.showShortToast(CashewnutApplication.application.getApplicationContext(),
						adapter.searchActivity.getString(R.string.no_interner_connection));
			}
	}

}
