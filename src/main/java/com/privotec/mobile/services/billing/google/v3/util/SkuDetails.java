package com.privotec.mobile.services.billing.google.v3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, parsed from the details JSON of the billing service.
 */
public class SkuDetails {
	final String mSku;
	private final String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject json = new JSONObject(jsonSkuDetails);
		mSku = json.getString("productId");
		// price is optional and becomes "" when absent, while productId is required.
		mPrice = json.optString("price");
	}

	public String getPrice() {
		return mPrice;
	}
}
