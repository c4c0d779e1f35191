/*
 * Converts contact-matching JSON into maps of ContactRecord keyed by Cashew ID, and builds the
 * request body that lists phone numbers and emails. parseEmails and parsePhones read the same
 * two-level shape, each value mapped to an object of Cashew ID to server name. parsePhones takes
 * the email map so that an ID already found by email is not repeated under phones, which means
 * emails have to be parsed first.
 */
package net.torrevex.partner.assam.contacts.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.torrevex.partner.assam.contacts.model.ContactRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactListJson {

	/**
	 * Expects {"email": {address: {cashewId: serverName}}}. It returns an empty map when "email"
	 * is absent and null when it is present but not an object. A JSONException stops parsing and
	 * returns whatever was collected.
	 */
	public static HashMap<String, ContactRecord> parseEmails(JSONObject json_obj) {
		JSONObject emailsObj = null;
		HashMap<String, ContactRecord> emailsMap = new HashMap<String, ContactRecord>();
		try {
			if (json_obj.has("email")) {
				Object emailobj = json_obj.get("email");

				if (emailobj instanceof JSONObject) {
					emailsObj = (JSONObject) emailobj;
				}
				if (emailsObj == null) {
					emailsMap = null;
				} else {
					for (Iterator<String> eiter = emailsObj.keys(); eiter
							.hasNext();) {
						String email = eiter.next();
						JSONObject cIdsForEmail = (JSONObject) emailsObj.get(email);
						for (Iterator<String> cIdsIter = cIdsForEmail.keys(); cIdsIter
								.hasNext();) {
							String cashewId = cIdsIter.next();
							String serverCashewname = (String) cIdsForEmail.get(cashewId);
							System.out.println(email + " : " + cashewId + " : "
									+ serverCashewname);
							ContactRecord srec = new ContactRecord();
							srec.cashewId = cashewId;
							srec.emailId = email;
							srec.serverCashewName = serverCashewname;
							// The first address seen for an ID wins, and IDs of four characters or
							// fewer are dropped, so "ab12" is skipped while "ab123" is kept.
							if (!emailsMap.containsKey(cashewId)) {
								if ((cashewId.length() > 4)) {
									emailsMap.put(cashewId, srec);
								}

							}
						}
					}

				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return emailsMap;
	}
	
	/**
	 * Uses the same shape under "phone", with the same empty-versus-null result. emailsMap may be
	 * null, and then no IDs are excluded.
	 */
	public static HashMap<String, ContactRecord> parsePhones(
			JSONObject json_obj, Map<String, ContactRecord> emailsMap) {
		JSONObject phonesObj = null;
		HashMap<String, ContactRecord> phoneNumbersMap = new HashMap<String, ContactRecord>();
		try {
			if (json_obj.has("phone")) {

				Object emailobj = json_obj.get("phone");
				if (emailobj instanceof JSONObject) {
					phonesObj = (JSONObject) emailobj;
				}
				if (phonesObj == null) {
					phoneNumbersMap = null;
				} else {
					for (Iterator<String> phiter = phonesObj.keys(); phiter
							.hasNext();) {
						String phoneNumber = phiter.next();
						JSONObject cIdsForEmail = (JSONObject) phonesObj.get(phoneNumber);
						for (Iterator<String> cIdsIter = cIdsForEmail.keys(); cIdsIter
								.hasNext();) {
							String cashewId = cIdsIter.next();
							String serverCashewname = (String) cIdsForEmail.get(cashewId);
							System.out.println(phoneNumber + " : " + cashewId + " : "
									+ serverCashewname);
							ContactRecord srec = new ContactRecord();
							srec.cashewId = cashewId;
							srec.phoneNumber = phoneNumber;
							srec.serverCashewName = serverCashewname;
							if (!phoneNumbersMap.containsKey(cashewId)) {
								if ((cashewId.length() > 4)) {
									// An ID already matched by email is left out. For example, if
									// "ab12345" appears under both keys, it stays only in the
									// email map.
									if (emailsMap != null&& emailsMap.containsKey(cashewId)) {
									} else {
										phoneNumbersMap.put(cashewId, srec);
									}
								}

							}
						}
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return phoneNumbersMap;
	}	

	/**
	 * Only the map keys are sent and the values are ignored. A null map yields an empty array, and
	 * array order follows HashMap iteration, so it is unspecified.
	 */
	public static JSONObject buildContactsJson(HashMap<String, String> phones_hashMap, HashMap<String, String> email_hashMap) {
		HashMap<String, String> phones_map= phones_hashMap;
		HashMap<String, String> email_map= email_hashMap;
	    JSONObject phone_email_json= new JSONObject();
	    JSONArray phoneJsonArray =new JSONArray();
	    JSONArray emailJsonArray =new JSONArray();
	    try{
	    	if (phones_map != null) {
		     for( Map.Entry<String, String> emap : phones_map.entrySet()) {
		    	 phoneJsonArray.put(emap.getKey());
		     }
	  }
		if (email_map != null) {
	     for( Map.Entry<String, String> emap : email_map.entrySet()) {
	    	 emailJsonArray.put(emap.getKey());
	     }
}	
	     phone_email_json.put("phone", phoneJsonArray);
	     phone_email_json.put("email", emailJsonArray);
	    }catch (Exception e) {
		  e.printStackTrace();
	  }
	    

		return phone_email_json;
	}
	
}
