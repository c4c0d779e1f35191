package net.torrevex.partner.assam.contacts;

/**
 * The default action 0 matches neither branch in ContactFlagsHandler, and requestId stays null
 * until set.
 */
public final class ContactActionInfo {
	public int action;
	public String requestId;
	
	public ContactActionInfo() {
		this.action = 0;
		this.requestId = null;
	}
}
