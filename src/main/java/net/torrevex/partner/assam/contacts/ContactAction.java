/*
 * Mutable holder of a key, a target string and an integer type.
 */
package net.torrevex.partner.assam.contacts;

public final class ContactAction {

	public String key;
	public String target = "";
	public int type;

	public ContactAction(String target) {
		this.target = target;
	}
}
