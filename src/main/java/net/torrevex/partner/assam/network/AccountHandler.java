/*
 * Wraps the user service's REST endpoints for login, registration, device registration and
 * activation, linked accounts, contact search and contact profiles. Each call builds a URL from
 * AppConstants.userBaseUrl plus path segments, sends it through HttpRequestSender's get or
 * getWithParams, and reads an integer "status" field from the JSON reply, where 0 means success.
 * On success several calls write results to local stores: UserAccount for the user and device,
 * AccountMapper for accounts, and ContactMapper or ContactMessageDb for contacts. Most failures
 * are logged through DebugLog and turned into -1, false, "" or null instead of being thrown.
 * getDeviceId supplies the device identifier placed in registration parameters and in device and
 * account paths.
 */
package net.torrevex.partner.assam.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.contacts.database.ContactMessageDb;
import net.torrevex.partner.assam.contacts.model.ContactRequest;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.model.Record;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.util.Base64Codec;
import net.torrevex.partner.assam.util.DebugLog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost every method is static; the instance from getInstance matters only for the three
 * synchronized contact-profile methods, which lock on it.
 */
public final class AccountHandler {

	/**
	 * Created on the first getInstance call and kept afterwards.
	 */
	private static AccountHandler inst = null;
	/**
	 * Prefixed straight onto exception messages in the log, with no separator.
	 */
	private static String LOG_TAG = "AccountHandler";

	private AccountHandler() {
	}

	/**
	 * Returns the server status, or -1 when the reply is not a JSON object, has no "status", or
	 * fails to parse. Status is assigned before the profile fields are read, so if one of name,
	 * country, userid or primary_mobile_number is missing, the JSONException skips
	 * UserAccount.saveUser while the method still returns 0.
	 */
	public static int authenticate(String user, String pwd) {
		Integer status = -1;
		try {
			JSONObject resultJson;
			String url = AppConstants.userBaseUrl + "/user/" + user
					+ "/authenticate";
			HttpRequestSender request = new HttpRequestSender();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("password", pwd)));
			String response = request.getWithParams(url, params);
			if (isJsonResponse(response)) {
				resultJson = new JSONObject(response);
				if (resultJson.has("status")) {
					// The cast needs status to be a JSON integer; any other type throws
					// ClassCastException, caught below, and -1 is returned.
					status = ((Integer) resultJson.get("status")).intValue();
					resultJson.toString();
					if (status == 0) {
						String name = resultJson.getString("name");
						String country = resultJson.getString("country");
						String u = resultJson.getString("userid");
						String m = resultJson
								.getString("primary_mobile_number");
						UserAccount.getInstance();
						UserAccount
								.saveUser(new UserProfile(name, pwd, user, user,
										m, country, country, u));
					}
				}
			}
		} catch (JSONException e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		} catch (Exception e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		}

		return status;
	}

	/**
	 * Registers the user and this device in one request and returns the server status, or -1.
	 * device_id and device_name go out as the literal "new", device_type_id as "1", and
	 * accountName travels as promo_code. Only JSONException is caught here, so other runtime
	 * errors, such as a non-integer status, reach the caller.
	 */
	public static int registerUser(String name, String password,
								   String countryCode, String mobileNumber, String email,
								   String cashewId, String accountName
	) {
		Integer status = -1;
		try {
			JSONObject resultJson;
			String url = AppConstants.userBaseUrl + "/user/register/one/step";
			RequestClient request = new HttpRequestSender();

			String deviceIdentifier = AccountHandler.getDeviceId();
			String os = android.os.Build.VERSION.RELEASE;
			String device_name = "new";
			String accountID = "new";
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>(
					Arrays.asList(
							new BasicNameValuePair("name", name),
							new BasicNameValuePair("password", password),
							new BasicNameValuePair("primary_mobile_number",
									mobileNumber), new BasicNameValuePair(
									"primary_email", email),
							new BasicNameValuePair("country_abbrev",
									countryCode), new BasicNameValuePair(
									"partner", AppConstants.editionCode),
							new BasicNameValuePair("cashew_id", cashewId),
							new BasicNameValuePair("device_id", accountID),
							new BasicNameValuePair("device_identifier",
									deviceIdentifier), new BasicNameValuePair(
									"device_type_id", "1"),
							new BasicNameValuePair("device_name", device_name),
							new BasicNameValuePair("operating_system", os),
							new BasicNameValuePair("promo_code", accountName)));
			String response = request.getWithParams(url, nvps);

			if (isJsonResponse(response)) {
				resultJson = new JSONObject(response);
				resultJson.toString();
				status = ((Integer) resultJson.get("status")).intValue();
				if (status == 0) {
					status = 0;
				} else {
					status = status.intValue();
				}

			}
		} catch (JSONException e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		}

		return status;
	}

	/**
	 * Sends the contacts object as its JSON text in "contact" and returns the raw reply only when
	 * status is 0; otherwise, or on any error, "". A null mobileContacts is sent as the text
	 * "null".
	 */
	public static String searchContact(String user, String pwd,
									   JSONObject mobileContacts) {
		String json = "";
		try {
			JSONObject resultJson;
			String url = AppConstants.userBaseUrl + "/user/" + user
					+ "/contact/cashew/search/";
			HttpRequestSender request = new HttpRequestSender();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(Arrays.asList(
					new BasicNameValuePair("password", pwd),
					new BasicNameValuePair("contact", String
							.valueOf(mobileContacts))));

			String response = request.getWithParams(url, params);
			if (isJsonResponse(response)) {
				resultJson = new JSONObject(response);
				Integer status = ((Integer) resultJson.get("status")).intValue();
				if (status == 0) {
					json = response;
				}
			}
		} catch (Exception e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		}
		return json;
	}

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static AccountHandler getInstance() {
		if (inst == null) {
			inst = new AccountHandler();
		}
		return inst;
	}

	/**
	 * Registers this device under the user and stores the device_id and nickname the server
	 * assigns through UserAccount.updateUser. Status 20102 triggers a second request for the
	 * device already on record with this identifier, taking the first entry of its devices array.
	 * Returns true only when one of these paths reaches status 0.
	 */
	public static boolean registerDevice(String user) {
		boolean success = false;
		try {
			JSONObject resultJson;
			String deviceName;
			String OS = android.os.Build.VERSION.RELEASE;
			String model = android.os.Build.MODEL;
			String manufacturer = android.os.Build.MANUFACTURER;
			// Avoids repeating the maker: manufacturer "abc" with model "abc Z9" gives "Abc Z9",
			// and with model "Z9" also gives "Abc Z9".
			if (model.startsWith(manufacturer)) {
				deviceName = capitalize(model);
			} else {
				deviceName = capitalize(manufacturer) + " " + model;
			}
			String deviceIdentifier = AccountHandler.getDeviceId();
			String url = AppConstants.userBaseUrl + "/user/" + user
					+ "/device/new";
			RequestClient request = new HttpRequestSender();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(Arrays.asList(
					new BasicNameValuePair("device_identifier",
							deviceIdentifier), new BasicNameValuePair(
							"device_type_id", "1"), new BasicNameValuePair(
							"operating_system", OS), new BasicNameValuePair(
							"device_name", deviceName)));
			String response = request.getWithParams(url, params);

			if (isJsonResponse(response)) {
				resultJson = new JSONObject(response);
				Integer status = ((Integer) resultJson.get("status")).intValue();
				if (status == 0) {
					String device_id = resultJson.getString("device_id");
					String nickName = resultJson.getString("device_name");
					UserAccount.getInstance();
					UserAccount.updateUser(new UserProfile(user, device_id,
							nickName));
					success = true;
				} else if (status == 20102) {
					// fetch the device already registered with this identifier
					url = AppConstants.userBaseUrl + "/user/" + user
							+ "/device/" + deviceIdentifier;
					// This reply is parsed without the isJsonResponse check; a non-JSON body
					// throws, is caught, and false is returned.
					response = request.get(url);
					resultJson = new JSONObject(response);
					status = ((Integer) resultJson.get("status")).intValue();
					if (status == 0) {
						JSONArray devices = (JSONArray) resultJson
								.get("devices");
						JSONObject device = devices.getJSONObject(0);
						String device_id = device.getString("device_id");
						String nickName = device.getString("name");
						UserAccount.getInstance();
						UserAccount.updateUser(new UserProfile(user, device_id,
								nickName));
						success = true;

					}
				}
				// status may now hold the follow-up request's result, so this test covers both the
				// direct and the 20102 path.
				if (status == 0) {
					success = true;
				}
			}
		} catch (JSONException e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		} catch (Exception e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		}
		return success;
	}

	/**
	 * Looks up the account by userId and returns true only when the server's trimmed
	 * primary_mobile_number equals countryCode and user joined with no separator, ignoring case;
	 * for example "44" and "7700900" must match "447700900".
	 */
	public static boolean checkMobileAccount(String userId, String user,
											 String countryCode, String countryAbbrev) {
		boolean success = false;
		try {
			JSONObject resultJson;
			String url = AppConstants.userBaseUrl + "/user/" + userId
					+ "/account";
			HttpRequestSender request = new HttpRequestSender();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(Arrays.asList(
					new BasicNameValuePair("primary_mobile_number",
							countryCode + "" + user),
					new BasicNameValuePair("country_abbrev", countryAbbrev)));

			String response = request.getWithParams(url, params);
			if (isJsonResponse(response)) {
				resultJson = new JSONObject(response);
				Integer status = ((Integer) resultJson.get("status")).intValue();
				if (status == 0) {

					JSONObject userDetails = resultJson.getJSONObject("user_details");
					String number = userDetails.get("primary_mobile_number").toString().trim();
					if ((countryCode + "" + user).equalsIgnoreCase(number)) {
						success = true;
					}

				}
			}
		} catch (JSONException e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		} catch (Exception e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		}
		return success;
	}

	/**
	 * Returns the raw accounts reply for status 0 or 20004, else "". On 20003 it activates the
	 * device and, if activation answers status 0, calls itself again; that nested call's result,
	 * including any 20003 handling of its own, becomes the return value.
	 */
	public static String getAllAccounts(String user) {
		String json = "";
		try {
			JSONObject resultJson;
			String url = AppConstants.userBaseUrl + "/user/" + user
					+ "/product/cashewnut/device/" + AccountHandler.getDeviceId()
					+ "/accounts/all";
			HttpRequestSender request = new HttpRequestSender();
			String response = request.get(url);

			if (isJsonResponse(response)) {
				resultJson = new JSONObject(response);
				Integer status = ((Integer) resultJson.get("status")).intValue();
				if (status == 0) {
					json = response;
				} else if (status == 20003) {
					// activate the device, then retry
					AccountHandler inst = getInstance();
					String activationResponse = inst.activateDevice(user);
					if (isJsonResponse(activationResponse)) {
						resultJson = new JSONObject(activationResponse);
						status = ((Integer) resultJson.get("status"))
								.intValue();
						if (status == 0) {
							AccountHandler inst1 = getInstance();
							json = inst1.getAllAccounts(user);
						}
					}
				} else if (status == 20004) {
					json = response;
				}
			}
		} catch (Exception e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		}
		return json;
	}

	/**
	 * Sends a key built from stored credentials to messageStatsUrl and returns the parsed reply,
	 * or null on any failure, including a non-JSON body or a missing stored user or account.
	 */
	public static JSONObject fetchMessageStats() {
		JSONObject jsonResponse = null;
		try {
			RequestClient request = new HttpRequestSender();
			String url = AppConstants.messageStatsUrl;
			UserAccount.getInstance();
			AccountMapper accountMapper = AccountMapper.getInstance();
			UserProfile user = UserAccount.loadUser();
			Record activeAccount = accountMapper.getAccount();
			String deviceId = AccountHandler.getDeviceId();
			String key = "";
			// The key stays empty unless record, password and cashewnutId are all non-blank and a
			// device id exists; the request is sent with the empty key in that case.
			if (!user.password.trim().equals("")
					&& !user.record.trim().equals("")
					&& !activeAccount.cashewnutId.trim().equals("") && deviceId != null) {
				// The four values are joined with no separators before Base64 encoding, so "r1",
				// "pw", "c9" and "d7" encode "r1pwc9d7".
				key = Base64Codec.encode((user.record + ""
						+ user.password + "" + activeAccount.cashewnutId + "" + deviceId)
						.getBytes());
			}
			String response = request
					.getWithParams(url, new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("key", key))));
			jsonResponse = new JSONObject(response);

		} catch (Exception e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		}
		return jsonResponse;
	}

	/**
	 * Creates a named account for this device on the server; on status 0 it also inserts a local
	 * Record carrying only cashewnutId, and returns true.
	 */
	public static boolean addAccount(String nickName, String mobileNumber) {
		boolean success = false;
		try {
			String url = AppConstants.userBaseUrl + "/user/" + mobileNumber
					+ "/product/cashewnut/device/" + AccountHandler.getDeviceId()
					+ "/accounts/new/";
			HttpRequestSender request = new HttpRequestSender();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(Arrays.asList(
					new BasicNameValuePair("cashewnut_username", nickName)));

			String response = request.getWithParams(url, params);
			if (isJsonResponse(response)) {
				JSONObject resultJson = new JSONObject(response);
				Integer status = ((Integer) resultJson.get("status")).intValue();
				if (status == 0) {
					success = true;
					AccountMapper accountMapper = AccountMapper.getInstance();
					Record account = new Record();
					account.cashewnutId = nickName;
					accountMapper.insertAccount(account);
				}
			}
		} catch (JSONException e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		} catch (Exception e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		}
		return success;
	}
	/**
	 * Prefers the telephony device id; on a device without a phone radio it uses
	 * Settings.Secure.ANDROID_ID, then Build.HARDWARE plus Build.DEVICE when that is null. Any
	 * exception, such as the SecurityException thrown without phone-state permission, takes the
	 * same ANDROID_ID fallback. With a radio present, the telephony value is returned as given.
	 */
	@SuppressLint("MissingPermission")
	public static String getDeviceId() {
		String deviceId;
		try {
			TelephonyManager tm = (TelephonyManager) CashewnutApplication.application
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				deviceId = Settings.Secure.getString(
						CashewnutApplication.application.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				if (deviceId == null) {
					deviceId = Build.HARDWARE + Build.DEVICE;
				}
			}
		} catch (Exception e) {
			DebugLog.log(LOG_TAG + e.getMessage());
			deviceId = Settings.Secure.getString(
					CashewnutApplication.application.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (deviceId == null) {
				deviceId = Build.HARDWARE + Build.DEVICE;
			}
		}
		return deviceId;
	}

	/**
	 * Returns the raw activation reply only when status is 0, else ""; getAllAccounts passes the
	 * result through isJsonResponse, so "" counts as a failed activation.
	 */
	public static String activateDevice(String user) {
		String json = "";
		try {
			JSONObject resultJson;
			String url = AppConstants.userBaseUrl + "/user/" + user
					+ "/device/" + AccountHandler.getDeviceId()
					+ "/activate";
			HttpRequestSender request = new HttpRequestSender();
			String response = request.get(url);

			if (isJsonResponse(response)) {
				resultJson = new JSONObject(response);
				Integer status = ((Integer) resultJson.get("status")).intValue();
				if (status == 0) {
					json = response;
				}
			}
		} catch (Exception e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		}
		return json;
	}

	/**
	 * Returns the parsed reply whatever its status, or null when the body is empty or any step
	 * fails.
	 */
	public static JSONObject fetchDeviceInfo(String mobile_number,
											 String device_identifier) {

		try {
			String devId = URLEncoder.encode("", "UTF-8");
			String url = AppConstants.userBaseUrl + "/user/" + mobile_number
					+ "/device/" + devId + "/" + AppConstants.tierCode
					+ "/" + device_identifier;
			RequestClient sender = new HttpRequestSender();
			String response = sender.get(new String(url));
			if (response == null || response.equals("")) {
				return null;
			} else {
				return new JSONObject(response);
			}
		} catch (Exception _e) {
			DebugLog.log(LOG_TAG + _e.getMessage());
			return null;
		}
	}

	/**
	 * Like fetchDeviceInfo, returns the parsed reply without checking status, or null on an empty
	 * body or error.
	 */
	public static JSONObject wipeOutDevice(String mobile_number, String devId) {
		try {
			String url = AppConstants.userBaseUrl + "/user/" + mobile_number
					+ "/device/" + devId + "/wipeout";
			RequestClient sender = new HttpRequestSender();
			String response = sender.get(new String(url));
			if (response == null || response.equals("")) {
				return null;
			} else {
				return new JSONObject(response);
			}
		} catch (Exception _e) {
			DebugLog.log(LOG_TAG + _e.getMessage());
			return null;
		}
	}

	/**
	 * Accepts only text whose trimmed form begins with "{", so a JSON array or an HTML error page
	 * is rejected before parsing; it does not check that the rest is valid JSON.
	 */
	private static boolean isJsonResponse(String jsonStr) {
		if (jsonStr != null && !jsonStr.trim().equals("")
				&& jsonStr.trim().startsWith("{")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uppercases only the first character: "abc" gives "Abc"; null or empty gives "", and text
	 * already starting uppercase comes back unchanged.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Wraps the id in brackets and URL-encodes it, so id 42 appears in the path as %5B42%5D.
	 * Returns the parsed reply, or null if the request or parsing fails.
	 */
	public static JSONObject deactivateDevice(String mobile_number,
											  String device_id) {

		JSONObject response = null;
		try {
			String devId = "[" + device_id + "]";

			devId = URLEncoder.encode(devId, "UTF-8");
			String url = AppConstants.userBaseUrl + "/user/" + mobile_number
					+ "/device/" + devId + "/deactivate";
			RequestClient sender = new HttpRequestSender();
			String responseStr = sender.getWithParams(new String(url), null);

			response = new JSONObject(responseStr);
		} catch (Exception _e) {
			DebugLog.log(LOG_TAG + _e.getMessage());
		}

		return response;
	}

	/**
	 * Same endpoint as checkMobileAccount but queried by name; true only when user_details'
	 * trimmed name equals name, ignoring case.
	 */
	public static boolean checkAccountName(String userId, String name) {
		boolean success = false;
		try {
			JSONObject resultJson;
			String url = AppConstants.userBaseUrl + "/user/" + userId
					+ "/account";
			HttpRequestSender request = new HttpRequestSender();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(Arrays.asList(
					new BasicNameValuePair("name", name)));

			String response = request.getWithParams(url, params);
			if (isJsonResponse(response)) {
				resultJson = new JSONObject(response);
				Integer status = ((Integer) resultJson.get("status")).intValue();
				if (status == 0) {

					JSONObject userDetails = resultJson.getJSONObject("user_details");
					String userName = userDetails.get("name").toString().trim();
					if (name.equalsIgnoreCase(userName)) {
						success = true;

					}

				}
			}
		} catch (JSONException e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		} catch (Exception e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		}
		return success;
	}

	/**
	 * Fetches the other party's profile and, on status 0, stores its name as displayName through
	 * ContactMessageDb.updateMessage. Returns the raw reply for any JSON object reply, even one
	 * with a non-zero status, and "" otherwise. Being synchronized, calls through the getInstance
	 * object are serialized with the other two contact-profile methods.
	 */
	public final synchronized String updateContactProfile(String user, String password, String myId, ContactRequest contactRequest) {

		try {
			String cashewId;
			// Whichever of sender or recipient is not myId is the contact; if myId matches
			// neither, sender is used.
			if (myId.equals(contactRequest.sender)) {
				cashewId = contactRequest.recipient;
			} else {
				cashewId = contactRequest.sender;
			}
			String url = AppConstants.userBaseUrl + "/user/" + user
					+ "/otheruser/cashewnut/" + cashewId + "/getprofile/";

			HttpRequestSender request = new HttpRequestSender();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(
					Arrays.asList(new BasicNameValuePair("password", password)));
			String response = request.getWithParams(url, params);

			if (isJsonResponse(response)) {
				JSONObject resultJson = new JSONObject(response);
				Integer status = ((Integer) resultJson.get("status")).intValue();
				if (status == 0) {
					String name = resultJson.getString("name");
					contactRequest.displayName = name;
					ContactMessageDb.getInstance();
					ContactMessageDb.updateMessage(contactRequest,
							contactRequest.serverId, false);
				}
				return response;
			}
		} catch (JSONException e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		} catch (Exception e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		}

		return "";
	}

	/**
	 * Stores one contact's name, phone and email in ContactMapper, updating the row when the
	 * stored contact already has a non-blank firstName and inserting otherwise. Returns true only
	 * on status 0 with all three fields present in the reply.
	 */
	public final synchronized boolean fetchContactProfile(String user,
													String password, String cashewnut_username) {
		boolean success = false;
		try {

			String url = AppConstants.userBaseUrl + "/user/" + user
					+ "/otheruser/cashewnut/" + cashewnut_username
					+ "/getprofile/";

			HttpRequestSender request = new HttpRequestSender();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(Arrays.asList(
					new BasicNameValuePair("password", password)));
			String response = request.getWithParams(url, params);

			if (isJsonResponse(response)) {
				JSONObject resultJson = new JSONObject(response);
				Integer status = ((Integer) resultJson.get("status")).intValue();
				resultJson.toString();
				if (status == 0) {
					String name = resultJson.getString("name");
					String phone = resultJson.getString("phone");
					String email = resultJson.getString("email");

					ContactMapper dbMapper = ContactMapper.getInstance();

					Contact Record = dbMapper
							.getContact(cashewnut_username);
					if (Record.firstName != null && Record.firstName.trim().length() > 0) {
						dbMapper.updateContact(cashewnut_username, name, phone,
								email);
					} else {
						dbMapper.insertContact(cashewnut_username, name, phone,
								email);
					}
					success = true;
				} else if (status == 30002) {

				}
			}
		} catch (JSONException e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		} catch (Exception e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		}
		return success;
	}

	/**
	 * Batch form: the ids go out as a JSON array string in cashewnut_ids and data must hold one
	 * object per id. Missing name, email or phone become "" through optString, but an id absent
	 * from data throws and abandons the whole batch before anything is written. updateContacts
	 * runs for any JSON reply, with an empty list when status is not 0.
	 */
	public final synchronized boolean fetchContactProfiles(String user,
													 String password, ArrayList<String> batch) {

		boolean success = false;
		ArrayList<Contact> records = new ArrayList<Contact>();
		try {

			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("password", password));
			JSONArray jsArray = new JSONArray(batch);
			postParameters.add(new BasicNameValuePair("cashewnut_ids", jsArray
					.toString()));

			String url = AppConstants.userBaseUrl + "/user/" + user
					+ "/otheruser/cashewnut/new/getprofile/";

			HttpRequestSender request = new HttpRequestSender();
			String response = request.getWithParams(url, postParameters);

			if (isJsonResponse(response)) {
				JSONObject resultJson = new JSONObject(response);
				Integer status = ((Integer) resultJson.get("status"))
						.intValue();
				if (status == 0) {
					JSONObject hr = new JSONObject();
					hr = resultJson.getJSONObject("data");
					for (String cashewnut_username : batch) {
						JSONObject resultJsonObject = hr
								.getJSONObject(cashewnut_username);
						Contact Record = new Contact();
						Record.cashewnutId = cashewnut_username;
						Record.firstName = resultJsonObject.optString("name");
						Record.email = resultJsonObject.optString("email");
						Record.phone = resultJsonObject.optString("phone");
						records.add(Record);
					}
				}
				ContactMapper dbMapper = ContactMapper.getInstance();
				dbMapper.updateContacts(records);
				success = status == 0;
			}
		} catch (JSONException e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		} catch (Exception e) {
			DebugLog.log(LOG_TAG + e.getMessage());
		}
		return success;
	}

}
