/*
 * Receives each server reply with the id it was sent under.
 */
package net.torrevex.partner.assam.messaging;

public interface ResponseListener {
	
	public void onResponse(String uniqueId, String value);

}
