package net.torrevex.partner.assam.contacts;

/**
 * The default action 0 matches neither branch in ContactFlagsHandler, and groupName stays null
 * until set.
 */
public final class ContactActionInfo {
	public int action;
	public String groupName;
	
	public ContactActionInfo() {
		this.action = 0;
		this.groupName = null;
	}
}
