package com.privotec.mobile.services.billing.google.v3.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The product details and the verified purchases that an inventory query found.
 */
public class Inventory {
	/**
	 * IabHelper fills both maps directly, keyed by SKU.
	 */
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/**
	 * Returns null for a SKU whose details were not asked for or not returned.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}
}
