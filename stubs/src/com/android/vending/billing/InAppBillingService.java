// Stand-in for the store's in-app billing service (the store app's billing, a host service that cannot
// be had here): a plain in-process object with only what the app's BillingManager calls. It takes no
// payment: every purchase answers USER_CANCELED (unpaid). Only a test's own call to setPaid(true) makes
// the next purchases come back paid (purchase data with the developer payload, purchaseState 0).
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.UUID;

public final class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final InAppBillingService instance = new InAppBillingService();
    private static boolean paid = false;
    /** Purchases made and not yet consumed, by purchase token. */
    private final HashMap<String, String> owned = new HashMap<String, String>();

    private InAppBillingService() {
    }

    public static InAppBillingService getInstance() {
        return instance;
    }

    /** For tests only: whether the store takes the payment of the following purchases. */
    public static synchronized void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** RESPONSE_CODE, and when paid INAPP_PURCHASE_DATA (JSON) and INAPP_DATA_SIGNATURE. */
    public synchronized Bundle purchase(String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (!paid) {
            reply.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return reply;
        }
        String token = UUID.randomUUID().toString();
        String data;
        try {
            data = new JSONObject().put("orderId", token).put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        owned.put(token, data);
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putString("INAPP_PURCHASE_DATA", data);
        reply.putString("INAPP_DATA_SIGNATURE", Integer.toHexString(data.hashCode()));
        return reply;
    }

    public synchronized int consumePurchase(String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
