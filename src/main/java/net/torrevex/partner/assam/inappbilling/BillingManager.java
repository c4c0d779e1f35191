package net.torrevex.partner.assam.inappbilling;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.model.InAppPurchase;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.HttpRequestSender;
import net.torrevex.partner.assam.store.ContactRecords;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.EventBus;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The app's side of the store's billing (buy, consume), and the server's check of a store purchase
 * against its bill: userBaseUrl/user/{login}/product/cashewnut/purchase/verify.
 */
public final class BillingManager {

	static final String ITEM_TYPE_INAPP = "inapp";
	/** The product the server bills when no product_id is sent. */
	static final String PRODUCT_ID = "cashewnut_yearly";
	private static String TAG = "BillingManager";

	final Context context;

	public BillingManager(Context context) {
		this.context = context;
	}

	/** Buys the product in the store with the bill id as developer payload. */
	final void launchPurchaseFlow(String productId, String developerPayload,
			BillingCallbacks.PurchaseFinishedListener listener) {
		Bundle reply = InAppBillingService.getInstance().purchase(context.getPackageName(), productId,
				ITEM_TYPE_INAPP, developerPayload);
		int response = reply.getInt("RESPONSE_CODE");
		if (response != InAppBillingService.RESULT_OK) {
			listener.onPurchaseFinished(new BillingResult(response, "No purchase made"), null);
			return;
		}
		try {
			Purchase purchase = new Purchase(ITEM_TYPE_INAPP, reply.getString("INAPP_PURCHASE_DATA"),
					reply.getString("INAPP_DATA_SIGNATURE"));
			listener.onPurchaseFinished(new BillingResult(response, "Purchased"), purchase);
		} catch (Exception e) {
			listener.onPurchaseFinished(new BillingResult(-1, "Unreadable purchase data"), null);
		}
	}

	/** Consumes the purchase in the store so that the product can be bought again. */
	final void consume(Purchase purchase, BillingCallbacks.ConsumeFinishedListener listener) {
		int response = InAppBillingService.getInstance().consumePurchase(context.getPackageName(), purchase.token);
		listener.onConsumeFinished(purchase, new BillingResult(response, response == 0 ? "Consumed" : "Not consumed"));
	}

	/**
	 * Asks the server to check the store purchase against bill billId. On status 0 the final bill is
	 * stored, the purchase row marked verified (status 1) and the subscription refreshed. Returns the
	 * status, -1 when there is no answer.
	 */
	static int verifyPurchase(String billId, String developerPayload, String productId, String signature,
			String signedData) {
		int status = -1;
		try {
			UserProfile user = UserAccount.loadUser();
			String url = AppConstants.userBaseUrl + "/user/" + user.record + "/product/cashewnut/purchase/verify";
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(Arrays.asList(
					new BasicNameValuePair("bill_id", billId),
					new BasicNameValuePair("developer_payload", developerPayload),
					new BasicNameValuePair("product_id", productId),
					new BasicNameValuePair("signature", signature),
					new BasicNameValuePair("signed_data", signedData)));
			JSONObject json = new JSONObject(new HttpRequestSender().getWithParams(url, params));
			status = json.getInt("status");
			if (status == 0) {
				InAppPurchase purchase = new InAppPurchase();
				purchase.finalBillDetails = json.getString("final_bill");
				purchase.status = 1;
				ContactRecords.updateContact(purchase, billId);
				EventBus.getInstance().post(EventBus.REFRESH_SUBSCRIPTION);
			}
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
		}
		return status;
	}

	/** Verifies a stored purchase: (developerPayload = bill id, productId, signature, signedData). */
	public final class VerifyPurchaseTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected final Integer doInBackground(String... params) {
			return verifyPurchase(params[0], params[0], params[1], params[2], params[3]);
		}
	}
}
