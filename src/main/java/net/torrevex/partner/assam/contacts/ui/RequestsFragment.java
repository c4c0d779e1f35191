/*
 * Shows the incoming contact requests. onCreateView stores the signed-in user's id in the static
 * currentUser, binds a RequestAdapter to pendingRequests and posts LoadRequestsRunnable, which
 * fills that list in place and triggers the refresh. The home action finishes the host activity
 * with RESULT_OK.
 */
package net.torrevex.partner.assam.contacts.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.contacts.model.ContactRequest;
import net.torrevex.partner.assam.database.AccountMapper;

public final class RequestsFragment extends Fragment {

	ListView requestList = null;
	View rootView = null;
	static String currentUser = "";
	RequestAdapter adapter = null;
	ArrayList<ContactRequest> loadedRequests = null;
	/**
	 * The adapter holds this exact list, so it must be changed in place, not replaced.
	 */
	ArrayList<ContactRequest> pendingRequests = new ArrayList<ContactRequest>();
	private ArrayList<ContactRequest> hiddenRequests = new ArrayList<ContactRequest>();

	public RequestsFragment() {

	}

    @Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.request_list, container, false);
		setHasOptionsMenu(true);
		try{
			currentUser = AccountMapper.getInstance().getAccount().cashewnutId;
			requestList = (ListView) rootView.findViewById(R.id.friendrequestedlist);
			adapter = new RequestAdapter(this.getActivity(), pendingRequests);
			requestList.setAdapter(adapter);	
			
			// Posting runs the load after onCreateView returns, on this thread's looper, once the
			// adapter is attached.
			Handler handler = new Handler();
			handler.post(new LoadRequestsRunnable(this));
			
		}catch(Exception ex){
			ex.printStackTrace();
		}	
		return rootView;
	}

	     @Override
	    public final boolean onOptionsItemSelected(MenuItem item) {
	                super.onOptionsItemSelected(item);
	                switch (item.getItemId()) { 
	                            case android.R.id.home:

	                {
	                    getActivity().setResult(Activity.RESULT_OK);
	                    getActivity().finish();

	                }
	                    } 
	                // True is returned for every item, not only home.
	                return true;
	    }
}
