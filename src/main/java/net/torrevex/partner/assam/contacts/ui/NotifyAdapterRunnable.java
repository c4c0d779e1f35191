/*
 * Refreshes the requests fragment's adapter; LoadRequestsRunnable posts it on the UI thread once
 * the list is rebuilt.
 */
package net.torrevex.partner.assam.contacts.ui;

final class NotifyAdapterRunnable implements Runnable {
	
	final LoadRequestsRunnable loader;
	
	NotifyAdapterRunnable(LoadRequestsRunnable loader){
		this.loader = loader;
	}

	@Override
	public final void run() {
		loader.fragment.adapter.notifyDataSetChanged();
	}

}
