package com.privotec.mobile.services.billing.google.v3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, parsed from the purchase data JSON that the billing service signs.
 */
public class Purchase {
	final String mOriginalJson;
	final String mSignature;
	final String mSku;
	final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		// The raw string is kept because the signature covers these exact bytes.
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// productId is required and throws JSONException when missing. purchaseToken becomes ""
		// when absent.
		mSku = json.getString("productId");
		mToken = json.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}
}
