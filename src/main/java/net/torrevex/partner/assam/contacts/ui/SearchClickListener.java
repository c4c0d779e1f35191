/*
 * Checks the search box and starts a SearchTask with the trimmed, lowercased text. Old results are
 * cleared and redrawn first, so they vanish even when the input is rejected.
 */
package net.torrevex.partner.assam.contacts.ui;

import android.view.View;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class SearchClickListener implements View.OnClickListener {

	final SingleContactSearch activity;
	
	SearchClickListener(SingleContactSearch activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {

		activity.matchedKeys.clear();
		activity.resultAdapter.notifyDataSetChanged();
		String currentText = activity.searchInput.getText().toString().trim().toLowerCase();
		if(currentText == null && currentText.equals("")){
			activity.searchInput.setError(activity.getString(R.string.search_contact_error));
			activity.searchInput.requestFocus();
		}
		//reject input that is too short
		
		else if(currentText.length() < 7){
			activity.searchInput.setError(activity.getString(R.string.search_contact_error));
			activity.searchInput.requestFocus();
		}else{
			// Offline, the query is dropped with a toast.
			if(!CashewnutApplication
					.isNetworkConnected()){
				CashewnutApplication
				.showShortToast(activity.getApplicationContext(),
						activity.getString(R.string.sender_network_unavailable));
				
			}else{
			// The text is the task's only parameter.
			activity.new SearchTask().execute(new String[]{currentText});
			}
		}
	}

}
