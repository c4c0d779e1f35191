package net.torrevex.partner.assam.inappbilling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a block of information about in-app items.
 */
public final class Inventory {

	/**
	 * Both maps are keyed by product id and are filled from within this package.
	 */
	Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	/**
	 * Returns the listing details for an in-app product.
	 */
	public final SkuDetails getSkuDetails(final String sku) {
		// Returns null when the sku has no listing details.
		return skuDetailsMap.get(sku);
	}

	/**
	 * Returns a list of all owned product IDs of a given type
	 */
	final List<String> getPurchaseIds(final String str) {
		final List<String> list = new ArrayList<String>();
		for (final Purchase purchase : purchaseMap.values())
			if (purchase.itemType.equals(str))
				list.add(purchase.productId);
		return list;
	}
}
