/*
 * Reads a message JSON whose header carries id, sender, recipients, type, status, subject and
 * client parameters, and turns it into a ContactRequest. parseTimestamp converts the header's
 * creation time to epoch milliseconds.
 */
package net.torrevex.partner.assam.contacts.json;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.torrevex.partner.assam.contacts.model.ContactRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageParser {

	/**
	 * Returns null only when the text is not JSON or has no "header" object. Any later failure,
	 * such as a missing required field or a non-numeric type, is caught inside, and the request
	 * comes back with none of its fields set.
	 */
	public static ContactRequest parseMessage(String json) {

		ContactRequest request = new ContactRequest();

		try {
			JSONObject root = new JSONObject(json);
			JSONObject header = (JSONObject) root.get("header");
			int i;
			try {

				String id = header.getString("id");
				String from = header.getString("from");
				JSONArray to = header.getJSONArray("to");
				String type = header.getString("type");
				String folder="";
				if (header.has("folder"))
					folder = header.getString("folder");

				String key="";
				String image_url="";
				String creation_timestamp = header.getString("creation_timestamp");
				int status = header.getInt("status");
				String subobjstr="";
				
				if(header.has("subject")){
					JSONObject subject = (JSONObject)header.get("subject");								
					if(subject.has("content"))
						subobjstr = subject.getString("content");
				}
				if (header.has("client_params")) {
					Object client_params = header.get("client_params");
					String email = "";
					String phone_no = "";
					if (client_params instanceof JSONObject) {
						JSONObject object = (JSONObject) client_params;
						email = "";
						if (object.has("email"))
							email = object.getString("email");
						if (object.has("phone_number"))
							phone_no = object.getString("phone_number");

					}
					// The pairing is crossed over: phone_number goes to key and email goes to
					// avatarUrl.
					key=phone_no;
					image_url=email;
					
				}
				
				int msg_type = Integer.parseInt(type);
 
				// The "to" array is read again from its string form. The loop keeps only the last
				// entry, so ["a","b"] gives recipient "b", and an empty array leaves it null.
				JSONArray to_array = new JSONArray(header.getString("to"));
				
				 String to_str = null;
				   for ( i = 0; i <to_array.length(); i++) {  
                       to_str= to_array.getString(i);
                       
	             }

				
				request.serverId = id;
				request.sender = from;
				request.contactType = msg_type;
                request.flags = status;
                request.recipient = to_str;
                request.key = key;
                request.avatarUrl = image_url;
                request.comments = subobjstr;
                
                request.createdTime = parseTimestamp(creation_timestamp);
                // Both times take the creation timestamp.
                request.updatedTime = parseTimestamp(creation_timestamp);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();

			request = null;
		}

		return request;
	}

	
	

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default zone, then adds that zone's offset at the parsed
	 * instant, so with a +05:30 offset 19,800,000 ms are added. Any parse failure, including a
	 * null input, returns 0.
	 */
	public static long parseTimestamp(String timestamp){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = null;
		long time = 0;
		try{
			d = format.parse(timestamp);
			Calendar cal = Calendar.getInstance();
			
			cal.setTimeInMillis(d.getTime());
			int timeOffset = TimeZone.getDefault().getOffset(cal.getTimeInMillis());
			cal.add(Calendar.MILLISECOND, timeOffset);
			time = cal.getTime().getTime();
		}catch(Exception e){}
		return time;
	}
	
}
