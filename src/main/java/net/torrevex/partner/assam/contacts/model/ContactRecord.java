package net.torrevex.partner.assam.contacts.model;

/**
 * A row of table_phone_number or table_email_id (a phone number or e-mail address known under a
 * Cashew ID, linked to a contact request by contactRequestId), or of table_contact_request_master
 * (contactId with its acceptanceStatus); the contact search fills the same holder.
 */
public final class ContactRecord {
	public String contactRequestId;
	public String contactId;
	public int acceptanceStatus;
	public int individualStatus;
	public String cashewId;
	public String phoneNumber;
	public String emailId;
	public String serverCashewName;
}
