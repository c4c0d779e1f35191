package net.torrevex.partner.assam.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase made in the store: signedData is the store's purchase JSON (productId, developerPayload,
 * purchaseToken), signature its signature.
 */
public final class Purchase {

	String itemType;
	String productId;
	String developerPayload;
	String token;
	String signedData;
	String signature;

	Purchase(String itemType, String signedData, String signature) throws JSONException {
		this.itemType = itemType;
		this.signedData = signedData;
		this.signature = signature;
		JSONObject o = new JSONObject(signedData);
		productId = o.optString("productId");
		developerPayload = o.optString("developerPayload");
		token = o.optString("purchaseToken");
	}
}
