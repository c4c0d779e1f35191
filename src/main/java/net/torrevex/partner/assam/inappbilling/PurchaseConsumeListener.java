package net.torrevex.partner.assam.inappbilling;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import net.torrevex.partner.assam.model.InAppPurchase;
import net.torrevex.partner.assam.store.ContactRecords;
import net.torrevex.partner.assam.database.InAppPurchaseStore;

import org.json.JSONObject;

final class PurchaseConsumeListener implements BillingCallbacks.ConsumeFinishedListener {

	final InAppBillingActivity activity;

	PurchaseConsumeListener(final InAppBillingActivity inAppBillingActivity) {
		activity = inAppBillingActivity;
	}

	@Override
	public final void onConsumeFinished(final Purchase purchase, final BillingResult billingResult) {
		if (billingResult.isSuccess()) {
			// Save the purchase in the database
			try {
				final JSONObject jsonObject = new JSONObject();
				jsonObject.put("signed_data", purchase.signedData);
				jsonObject.put("signature", purchase.signature);
				final InAppPurchase contact2 = new InAppPurchase();
				// The payload is the purchase's signed data and signature packed into one JSON
				// string.
				contact2.googleBillDetails = jsonObject.toString();
				contact2.googleStatus = 1;
				final String string = activity
						.getPreference("sthithiResponse");
				final ContactRecords GetInstance = new ContactRecords();
				// A storage failure is only logged and does not stop the ConsumeTask below, so the
				// server step still runs.
				try {
					InAppPurchaseStore.getInstance()
							.updateGoogleDetails(contact2, string);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// From API 11, AsyncTask.execute runs tasks one after another, so executeOnExecutor
			// with the thread pool keeps this task from waiting behind others.
			if (Build.VERSION.SDK_INT >= 11)
				activity.new ConsumeTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, purchase.signature,
						purchase.signedData);
			else
				activity.new ConsumeTask().execute(
						purchase.signature, purchase.signedData);
		} else {
			activity.purchaseButton.setVisibility(View.VISIBLE);
			InAppBillingActivity.logError("Error while consuming: "
					+ billingResult);
		}
	}
}
