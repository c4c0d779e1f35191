package net.torrevex.partner.assam.network;

import java.util.ArrayList;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.model.InAppPurchase;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.DebugLog;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Asks the server for a bill for the subscription purchase:
 * userBaseUrl/user/{login}/product/cashewnut/device/{device}/purchase/new. Status 0 carries
 * bill_id and bill_date; 40208 means the subscription is already paid.
 */
public final class InAppBillingHandler {

	private static String TAG = "InAppBillingHandler";
	private static InAppBillingHandler instance = null;

	private InAppBillingHandler() {
	}

	public static synchronized InAppBillingHandler getInstance() {
		if (instance == null)
			instance = new InAppBillingHandler();
		return instance;
	}

	/** The raw reply, or null when the request fails. */
	public static String fetchPurchases() {
		UserProfile user = UserAccount.loadUser();
		String url = AppConstants.userBaseUrl + "/user/" + user.record + "/product/cashewnut/device/"
				+ AccountHandler.getDeviceId() + "/purchase/new";
		return new HttpRequestSender().getWithParams(url, new ArrayList<NameValuePair>());
	}

	/** The bill of a status-0 reply (the reply itself kept as the request details), or null. */
	public static InAppPurchase parsePurchase(String response) {
		try {
			JSONObject json = new JSONObject(response);
			InAppPurchase purchase = new InAppPurchase();
			purchase.billId = json.getString("bill_id");
			purchase.billDate = json.optString("bill_date");
			purchase.billRequestDetails = response;
			return purchase;
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
			return null;
		}
	}
}
