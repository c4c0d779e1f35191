package net.torrevex.partner.assam.inappbilling;

import android.util.Log;

final class ConsumeLogListener implements BillingCallbacks.ConsumeFinishedListener {

	final InAppBillingActivity activity;
	
	ConsumeLogListener(final InAppBillingActivity inAppBillingActivity) {
		activity = inAppBillingActivity;
	}

	@Override
	public final void onConsumeFinished(final Purchase purchase, final BillingResult billingResult) {
		if (billingResult.isSuccess()) {
			Log.d("TAG", "Result: "+billingResult);
			InAppBillingActivity.logError("Consume Finished..");
		}
	}
}
