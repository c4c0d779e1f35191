package net.torrevex.partner.assam.inappbilling;

/**
 * Listeners of BillingManager's store calls.
 */
public interface BillingCallbacks {

	interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	interface ConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, BillingResult result);
	}
}
