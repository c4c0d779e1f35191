/*
 * Serializes a ContactRequest into a command JSON string, nesting the request fields in a header
 * under data next to a fixed cmd value.
 */
package net.torrevex.partner.assam.contacts.json;

import net.torrevex.partner.assam.contacts.model.ContactRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageJsonWriter {

	private static String emptyString = "";

	private static String idKey = "id";

	private static String fromKey = "from";

	private static String toKey = "to";

	private static String typeKey = "type";

	private static String statusKey = "status";

	private static String cmdKey = "cmd";

	private static String commentsKey = "comments";

	private static String controlParametersKey = "control_parameters";

	private static String	clientParamsKey = "client_params";
	
	private static String	phoneNumberKey="phone_number";
	
	private static String	emailKey="email";
	
	private static String		tokenVKey="m_token_v";
	
	/**
	 * Builds {"cmd": "2", "data": {"header": {...}}}, with flags sent as the status control
	 * parameter. If a put throws, the partly filled object is still printed and returned.
	 */
	public static String toJson(ContactRequest request) {
		JSONObject json = new JSONObject();
		JSONObject headerObj = new JSONObject();
		JSONObject dataObj = new JSONObject();
		JSONObject controlParameters = new JSONObject();
		
		JSONArray recipientsArr = new JSONArray();
		try {
			// add control parameters
            
			controlParameters.put(statusKey, request.flags);
			
			// Only one recipient is sent, and it is wrapped in an array because the header's "to"
			// field is a list.
			recipientsArr.put(request.recipient);
			
			JSONObject client_params_json = new JSONObject();
			// avatarUrl travels as "email" and key as "phone_number", the same pairing
			// MessageParser uses when it fills those two fields back from client_params.
			client_params_json.put(emailKey, request.avatarUrl);
			client_params_json.put(phoneNumberKey, request.key);
			
			headerObj.put(clientParamsKey, client_params_json);
						
			// build header
			headerObj.put(idKey, "new");
			headerObj.put(fromKey, request.sender);
			headerObj.put(toKey, recipientsArr);
			headerObj.put(typeKey, request.contactType);
			headerObj.put(controlParametersKey, controlParameters);
			headerObj.put(commentsKey, request.comments);
	        
			dataObj.put("header", headerObj);
			// add cmd field to json
			json.put(cmdKey, "2");
			json.put("data", dataObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("The json object is :" + json.toString());

		return json.toString();
	}

}
