/*
 * Reads and writes one user profile, either through the UserProfileStore table or, when useRemote
 * is true, as a single JSON string in UserDataStore. saveUser writes every profile field into a
 * new JSON record. The update methods read the stored JSON, overwrite their own keys and write the
 * whole string back with updateRecord2, so keys they don't touch keep their stored values.
 * loadUser parses the JSON back into a UserProfile. When that yields no record, it carries a
 * profile found in the table over into the JSON store.
 */
package net.torrevex.partner.assam.store;

import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.database.UserDataStore;
import net.torrevex.partner.assam.database.UserProfileStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserAccount holds the user record with the authentication credentials and the
 * subscription details. When useRemote is true the record is kept as JSON in the
 * UserDataStore; otherwise it is kept in the UserProfileStore table.
 */
public final class UserAccount {
	private static UserAccount instance;
	/**
	 * Private and assigned only here, so every method takes its JSON branch. The UserProfileStore
	 * branches run only if this initial value is changed.
	 */
	private static boolean useRemote = true;
	
	/**
	 * Creates the instance lazily. The class has no instance fields and every method is static, so
	 * the object carries no data.
	 */
	public static UserAccount getInstance() {
		if (instance == null) {
			try {
				instance = new UserAccount();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return instance;
	}
	
    /**
     * Returns the id from insertUserData, or -1 if a put throws JSONException, or the table's
     * insert result when useRemote is false. Some JSON keys differ from field names: record is
     * stored as record1 and audioVideoFeature as audi_video_feature. loadUser reads these same
     * keys, so renaming one on only one side loses that field.
     */
    public static long saveUser(final UserProfile userProfile) {
        long res = -1;

        if (!useRemote) {
            res = UserProfileStore.getInstance().insertUserProfile(userProfile);
        } else {
        	UserDataStore userMapper = UserDataStore.getInstance();
        	JSONObject jObj = new JSONObject();
        	try {
        		// org.json's put removes the key when the value is null, so a null field is absent
        		// from the stored JSON and loadUser leaves it unset.
        		jObj.put("username", userProfile.username);
        		jObj.put("password", userProfile.password);
           		jObj.put("record1", userProfile.record);
           		jObj.put("email", userProfile.email);
           		jObj.put("mobilenumber", userProfile.mobileNumber);
           		jObj.put("countrycode", userProfile.countryCode);
           		jObj.put("country_abbr", userProfile.countryAbbr);
           		jObj.put("device_name", userProfile.deviceName);
           		jObj.put("device_id", userProfile.deviceId);
           		jObj.put("subscription_id", userProfile.subscriptionId);
           		jObj.put("subscription_type", userProfile.subscriptionType);
           		jObj.put("subscription_status", userProfile.subscriptionStatus);
           		jObj.put("start_date", userProfile.startDate);
           		jObj.put("end_date", userProfile.endDate); 
           		jObj.put("audi_video_feature", userProfile.audioVideoFeature);
           		
           		// The record is passed to insertUserData on its own as well as inside the JSON
           		// under record1.
           		res = userMapper.insertUserData(userProfile.record, jObj.toString());
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        }

        return res;
    }

    public static int updateUser(final UserProfile userProfile) {
        int res = -1;

        if (!useRemote) {
            res = UserProfileStore.getInstance().updateDeviceInfo(userProfile);
        } else {
        	UserDataStore userMapper = UserDataStore.getInstance();
        	String userData = userMapper.getUserData();
        	try {
        		// An absent stored record becomes the empty string, which the JSONObject
        		// constructor rejects with JSONException. Nothing is then written and -1 is
        		// returned.
        		JSONObject jObj = new JSONObject(userData == null ? "" : userData);
               	// Only device and subscription keys change; username, password, email and mobile
               	// keys keep their stored values.
               	jObj.put("device_name", userProfile.deviceName);
        		jObj.put("device_id", userProfile.deviceId);
        		jObj.put("subscription_id", userProfile.subscriptionId);
        		jObj.put("subscription_type", userProfile.subscriptionType);
        		jObj.put("subscription_status", userProfile.subscriptionStatus);
        		jObj.put("start_date", userProfile.startDate);
        		jObj.put("end_date", userProfile.endDate);
        		jObj.put("audi_video_feature", userProfile.audioVideoFeature);
        		
        		res = userMapper.updateRecord2(userProfile.record, jObj.toString());
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	
        }

        return res;
    }

    /**
     * The table branch returns whatever getUserProfile gives. The JSON branch starts from a new
     * UserProfile and fills only the keys that are present and not JSON null.
     */
    public static UserProfile loadUser() {
        UserProfile res = null;
        if (!useRemote) {
            res = UserProfileStore.getInstance().getUserProfile();
        } else {
        	res = new UserProfile();
        	UserDataStore userMapper = UserDataStore.getInstance();
        	String userData = userMapper.getUserData();
        	try {
        		if (userData != null && !userData.trim().equals("")) {
        			JSONObject jo = new JSONObject(userData);
                	// has and isNull are checked before getString. This skips absent keys, which
                	// getString rejects with JSONException, and JSON null values, so one missing
                	// key does not lose the fields after it.
                	if (jo.has("username") && !jo.isNull("username")) {
                		res.username = jo.getString("username");
                	}
            		if (jo.has("password") && !jo.isNull("password")) {
            			res.password = jo.getString("password");
            		}
            		if (jo.has("record1") && !jo.isNull("record1")) {
            			res.record = jo.getString("record1");
            		}
            		if (jo.has("email") && !jo.isNull("email")) {
            			res.email = jo.getString("email");
            		}
            		if (jo.has("mobilenumber") && !jo.isNull("mobilenumber")) {
            			res.mobileNumber = jo.getString("mobilenumber");
            		}
            		if (jo.has("countrycode") && !jo.isNull("countrycode")) {
            			res.countryCode = jo.getString("countrycode");
            		}
            		if (jo.has("country_abbr") && !jo.isNull("country_abbr")) {
            			res.countryAbbr = jo.getString("country_abbr");
            		}
            		if (jo.has("device_name") && !jo.isNull("device_name")) {
            			res.deviceName = jo.getString("device_name");
            		}
            		if (jo.has("device_id") && !jo.isNull("device_id")) {
            			res.deviceId = jo.getString("device_id");
            		}
            		if (jo.has("subscription_id") && !jo.isNull("subscription_id")) {
            			res.subscriptionId = jo.getString("subscription_id");
            		}
            		if (jo.has("subscription_type") && !jo.isNull("subscription_type")) {
            			res.subscriptionType = jo.getString("subscription_type");
            		}
            		if (jo.has("subscription_status") && !jo.isNull("subscription_status")) {
            			res.subscriptionStatus = jo.getString("subscription_status");
            		}
            		if (jo.has("start_date") && !jo.isNull("start_date")) {
            			res.startDate = jo.getString("start_date");
            		}
            		if (jo.has("end_date") && !jo.isNull("end_date")) {
            			res.endDate = jo.getString("end_date");
            		}
            		if (jo.has("audi_video_feature") && !jo.isNull("audi_video_feature")) {
            			res.audioVideoFeature = jo.getString("audi_video_feature");
            		}
        		}
        		
        		// Move a profile still kept in the table into the JSON record
        		if ((res.record == null || res.record.trim().equals(""))) {
        			
            		// Reached when parsing left record blank, as with an empty store. If the table
            		// exists, its profile replaces res even when that profile has no record. A
            		// profile with a record is written as JSON by saveUser. The torrevex_data rows
            		// are deleted only after a positive insert id, so a failed save leaves the
            		// table copy for the next call.
            		UserProfileStore storeMapper = UserProfileStore.getInstance();
            		if (storeMapper.tableExists()) {
            			res = storeMapper.getUserProfile();
            			
            			if (res.record != null && !res.record.trim().equals("")) {
            				long status = saveUser(res);
                            if (status > 0) {
                            	storeMapper.database.delete("torrevex_data", null, null);
                            }
            			}
            			
            		}
            		
        		}
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	
        }

        return res;
    }
    
    public static int updatePassword(final UserProfile userProfile) {
        int res = -1;

        if (!useRemote) {
            res = UserProfileStore.getInstance().updatePassword(userProfile);
        } else {
        	UserDataStore userMapper = UserDataStore.getInstance();
        	String userData = userMapper.getUserData();
        	try {
        		JSONObject jObj = new JSONObject(userData);
        		// Only the password key is replaced; every other key is written back as read.
        		jObj.put("password", userProfile.password);
        		
        		res = userMapper.updateRecord2(userProfile.record, jObj.toString());
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	
        }

        return res;
    }
    
    public static int updateSubscription(final UserProfile userProfile) {
        int res = -1;

        if (!useRemote) {
            res = UserProfileStore.getInstance().updateSubscription(userProfile);
        } else {
        	UserDataStore userMapper = UserDataStore.getInstance();
        	String userData = userMapper.getUserData();
        	try {
        		JSONObject jObj = new JSONObject(userData);
        		// These are the keys updateUser writes, except device_name and device_id.
        		jObj.put("subscription_type", userProfile.subscriptionType);
        		jObj.put("subscription_status", userProfile.subscriptionStatus);
        		jObj.put("start_date", userProfile.startDate);
        		jObj.put("subscription_id", userProfile.subscriptionId);
        		jObj.put("end_date", userProfile.endDate);
        		jObj.put("audi_video_feature", userProfile.audioVideoFeature);
        		
        		res = userMapper.updateRecord2(userProfile.record, jObj.toString());
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	
        }

        return res;
    }
    
    public static int updateMobile(final UserProfile userProfile) {
        int res = -1;

        if (!useRemote) {
            res = UserProfileStore.getInstance().updateSubscription(userProfile);
        } else {
        	UserDataStore userMapper = UserDataStore.getInstance();
        	String userData = userMapper.getUserData();
        	try {
        		JSONObject jObj = new JSONObject(userData);
        		String username = "";
        		
        		username = userProfile.username;
        		// A blank username keeps the stored one. A blank mobile number keeps the stored
        		// mobile, country code and abbreviation, since those three are written only
        		// together.
        		if (username != null && !username.trim().equals(""))
        			jObj.put("username", username);
        		
        		if (userProfile.mobileNumber != null && !userProfile.mobileNumber.trim().equals("")) {
        			jObj.put("mobilenumber", userProfile.mobileNumber);
        			jObj.put("countrycode", userProfile.countryCode);
        			jObj.put("country_abbr", userProfile.countryAbbr);
        		}
        		
        		res = userMapper.updateRecord2(userProfile.record, jObj.toString());
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	
        }

        return res;
    }
}
