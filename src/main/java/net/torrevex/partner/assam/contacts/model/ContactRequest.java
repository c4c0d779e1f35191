/*
 * Mutable holder for one contact request, filled field by field by the request loader or returned
 * by MessagingCoordinator.buildContact; serverId starts as "-1" and status as -1 until set.
 */
package net.torrevex.partner.assam.contacts.model;

public final class ContactRequest {
	public String key = null;
	public String displayName = null;
	public String avatarUrl = null;
	public int flags = 0;
	public int count = 0;
	public String serverId = "-1";
	public String sender, recipient = null;
	public int status = -1;
	public String comments = null;
	public Long createdTime, updatedTime;
	
	public int contactType = 0;
	
	public static String DEFAULT_MESSAGE = "Add me";
	
	
	public static int STATE_ACCEPTED = 3;
	public static int STATE_SENT = 2;
	public static int STATE_NONE = 0;
	
}
