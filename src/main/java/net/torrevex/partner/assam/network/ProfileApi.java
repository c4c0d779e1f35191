package net.torrevex.partner.assam.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.EventBus;

import org.json.JSONObject;

/**
 * The user's profile and subscription on the server:
 * GET userBaseUrl/user/{login}/product/cashewnut/device/{device}/profile.
 * Sending a message needs an active subscription whose end date has not passed.
 */
public final class ProfileApi {

	private static String TAG = "ProfileApi";
	private static ProfileApi instance = null;
	private static UserProfile profile = null;

	private ProfileApi() {
	}

	public static synchronized ProfileApi getInstance() {
		if (instance == null)
			instance = new ProfileApi();
		return instance;
	}

	/**
	 * The parsed reply (int status, string comments, and on 0 the subscription fields), or null
	 * when the request fails.
	 */
	public static JSONObject fetchProfile() {
		try {
			UserProfile user = UserAccount.loadUser();
			String url = AppConstants.userBaseUrl + "/user/" + user.record + "/product/cashewnut/device/"
					+ AccountHandler.getDeviceId() + "/profile";
			String response = new HttpRequestSender().get(url);
			if (response != null && response.trim().startsWith("{"))
				return new JSONObject(response);
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
		}
		return null;
	}

	/**
	 * Stores the subscription fields and the name and mobile number of a status-0 reply.
	 */
	public void saveProfile(JSONObject json) {
		UserProfile user = UserAccount.loadUser();
		user.subscriptionId = json.optString("subscription_id", user.subscriptionId);
		user.subscriptionType = json.optString("subscription_type", user.subscriptionType);
		user.subscriptionStatus = json.optString("subscription_status", user.subscriptionStatus);
		user.startDate = json.optString("start_date", user.startDate);
		user.endDate = json.optString("end_date", user.endDate);
		user.audioVideoFeature = json.optString("audi_video_feature", user.audioVideoFeature);
		UserAccount.updateSubscription(user);
		user.username = json.optString("name", "");
		user.mobileNumber = json.optString("primary_mobile_number", "");
		UserAccount.updateMobile(user);
		profile = UserAccount.loadUser();
	}

	/**
	 * Fetches and stores the profile in the background. A device that is not activated (20003) is
	 * noted in the ActivatePreferences, which the main screen reads to ask for the activation. A
	 * device wiped remotely (20004) is signed out completely by the main screen (ACTIVITY_UPDATE).
	 */
	public void syncProfile() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = fetchProfile();
				if (json == null || !(json.opt("status") instanceof Integer))
					return;
				int status = json.optInt("status");
				if (status == 0)
					saveProfile(json);
				if (status == 20004)
					EventBus.getInstance().post(EventBus.ACTIVITY_UPDATE);
				if (status == 0 || status == 20003) {
					SharedPreferences prefs = CashewnutApplication.appContext
							.getSharedPreferences("ActivatePreferences", Context.MODE_PRIVATE);
					prefs.edit().putBoolean("ISACTIVATE", status == 20003)
							.putString("ACTIVATE_COMMENT", json.optString("comments", "")).apply();
				}
			}
		}, "ProfileSync").start();
	}

	/** Loads the stored profile (no network), so the check below sees the current user. */
	public static synchronized void ensureLoaded() {
		profile = UserAccount.loadUser();
	}

	/**
	 * True when the stored subscription is "Active" and its end date ("yyyy-MM-dd HH:mm:ss", UTC as
	 * the server sends its times) has not passed.
	 */
	public static boolean isSubscribed() {
		UserProfile user = profile;
		if (user == null || !"Active".equalsIgnoreCase(user.subscriptionStatus.trim()))
			return false;
		try {
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			return new Date().before(utc.parse(user.endDate.trim()));
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
			return false;
		}
	}
}
