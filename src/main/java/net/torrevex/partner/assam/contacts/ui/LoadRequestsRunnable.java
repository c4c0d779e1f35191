/*
 * Rebuilds the fragment's pendingRequests list from ContactMessageDb's pending messages from
 * others, then has the adapter refreshed through the activity's UI thread. Each cursor row becomes
 * a ContactRequest with server id, sender, display name and comments; rows from the signed-in user
 * or with no sender are skipped. The cursor, once obtained, is closed in every case.
 */
package net.torrevex.partner.assam.contacts.ui;

import android.database.Cursor;

import net.torrevex.partner.assam.contacts.database.ContactMessageDb;
import net.torrevex.partner.assam.contacts.model.ContactRequest;

final class LoadRequestsRunnable implements Runnable {
	
	final RequestsFragment fragment;
	LoadRequestsRunnable(RequestsFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public final void run() {
		// Cleared first so a reload never duplicates rows; the list object stays the one the
		// adapter holds.
		fragment.pendingRequests.clear();
		Cursor pendingRequests = null;
		try {
			ContactMessageDb instance = ContactMessageDb.getInstance();
			pendingRequests = instance.getPendingMessagesFromOthers();
			if (pendingRequests!= null && pendingRequests.moveToFirst()) {
				do {

					String serverId = pendingRequests.getString(pendingRequests
							.getColumnIndex("server_id"));
					String sender = pendingRequests.getString(pendingRequests
							.getColumnIndex("message_from"));
					String comments = pendingRequests.getString(pendingRequests
							.getColumnIndex("message_comments"));
					String serverName = pendingRequests.getString(pendingRequests
							.getColumnIndex("server_name"));

					// currentUser is set by RequestsFragment before this runnable is posted.
					if (sender != null && !sender.equals(RequestsFragment.currentUser)) {

						ContactRequest request = new ContactRequest();
						request.serverId = serverId;
						request.sender = sender;
						request.displayName = serverName;
						request.comments = comments;
						
						fragment.pendingRequests.add(request);
					}

				} while (pendingRequests.moveToNext());
			}
			fragment.getActivity().runOnUiThread(new NotifyAdapterRunnable(this));
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(pendingRequests != null){
				try{
					pendingRequests.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		
	}

}
