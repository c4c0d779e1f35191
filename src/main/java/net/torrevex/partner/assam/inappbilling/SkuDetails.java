package net.torrevex.partner.assam.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
	
	String itemType;
	String description;
	String productId;
	String json;
	String title;
	String price;
	String type;

	/**
	 * Fields missing from the JSON become empty strings through optString. Malformed JSON throws
	 * JSONException.
	 */
	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		this.itemType = itemType;
		json = jsonSkuDetails;
		JSONObject o = new JSONObject(json);
		productId = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}

	@Override
	public final String toString() {
		return "SkuDetails:" + json;
	}
}
