package net.torrevex.partner.assam.inappbilling;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.store.ContactRecords;
import net.torrevex.partner.assam.util.DebugLog;

import org.json.JSONObject;

/**
 * The purchase screen for the server's bill in extra "sthithiResponse": buys the billed product in
 * the store with the bill id as developer payload, consumes it (PurchaseConsumeListener stores the
 * store's purchase) and has the server verify it (ConsumeTask).
 */
public class InAppBillingActivity extends CashewnutActivity implements View.OnClickListener,
		BillingCallbacks.PurchaseFinishedListener {

	private static String TAG = "InAppBillingActivity";
	View purchaseButton;
	TextView statusText;
	BillingManager billing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_app_billing);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		statusText = (TextView) findViewById(R.id.purchase_status);
		purchaseButton = findViewById(R.id.purchaseButton);
		purchaseButton.setOnClickListener(this);
		billing = new BillingManager(this);
	}

	/** The value the screen was started with under this extra name (the bill id for "sthithiResponse"). */
	String getPreference(String key) {
		return getIntent().getStringExtra(key);
	}

	static void logError(String message) {
		DebugLog.log(TAG + message);
	}

	@Override
	public void onClick(View v) {
		try {
			String billId = getPreference("sthithiResponse");
			String productId = new JSONObject(ContactRecords.findContact(billId).billRequestDetails)
					.getString("product_id");
			purchaseButton.setVisibility(View.GONE);
			billing.launchPurchaseFlow(productId, billId, this);
		} catch (Exception e) {
			logError(e.getMessage());
		}
	}

	@Override
	public void onPurchaseFinished(BillingResult result, Purchase purchase) {
		if (!result.isSuccess()) {
			statusText.setText(R.string.inapp_not_paid);
			purchaseButton.setVisibility(View.VISIBLE);
			logError("Error purchasing: " + result);
			return;
		}
		statusText.setText(R.string.inapp_verifying);
		billing.consume(purchase, new PurchaseConsumeListener(this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	/** Has the server verify the consumed purchase (signature, signedData) against this screen's bill. */
	final class ConsumeTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected final Integer doInBackground(String... params) {
			try {
				JSONObject signed = new JSONObject(params[1]);
				return BillingManager.verifyPurchase(getPreference("sthithiResponse"),
						signed.getString("developerPayload"), signed.getString("productId"), params[0], params[1]);
			} catch (Exception e) {
				logError(e.getMessage());
				return -1;
			}
		}

		@Override
		protected final void onPostExecute(Integer status) {
			if (status == 0) {
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.inapp_verified));
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				statusText.setText(R.string.inapp_verify_failed);
				logError("Verification failed: " + status);
			}
		}
	}
}
