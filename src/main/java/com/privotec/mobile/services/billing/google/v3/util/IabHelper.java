/*
 * Connects to Google Play's billing service and runs the in-app purchase calls against it.
 * startSetup must bind first: it fills mService, which queryInventoryAsync, launchPurchaseFlow and
 * consumeTestItem call. Owned purchases are paged in by getOwnedPurchases and kept only when
 * verifyPurchase accepts their signature. A purchase takes two calls. launchPurchaseFlow records
 * the request code and listener, and the host activity's handleActivityResult matches the result
 * to them, checks it and reports to that listener once. Inventory queries run on their own thread
 * and post back to the main thread.
 */
package com.privotec.mobile.services.billing.google.v3.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of Google Play's in-app billing service, version 3. Purchases count only when their
 * signature verifies against the app's public key.
 */
public class IabHelper {
	static final String TAG = "IabHelper";

	/**
	 * Codes 0, 1 and 3 come from the billing service; the negative codes are raised by this helper
	 * only.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_ERROR = -1000;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	/**
	 * Sent with every service call; ITEM_TYPE_INAPP limits each call to one-time in-app items.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * The application context, so the helper does not hold on to the activity that created it.
	 */
	private final Context mContext;
	private final String mSignatureBase64;
	private boolean mDebugLog = false;
	/**
	 * Null until the service connects, and again after a disconnect or dispose.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * One pending purchase at a time: a new launchPurchaseFlow replaces both, and
	 * handleActivityResult clears the listener.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	/**
	 * Binds to the billing service; the listener learns whether it supports in-app items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The platform calls these on the main thread; the setup listener hears from here only
		// when the bind succeeded.
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					// A remote failure is reported like any other non-zero code, so the listener
					// gets a failed IabResult.
					response = IABHELPER_ERROR;
				}
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Error checking for billing v3 support."));
			}

			public void onServiceDisconnected(ComponentName name) {
				// The listener is not told; later service calls fail until setup runs again.
				mService = null;
			}
		};

		// The package is set so that only the Play Store app's billing service can be bound.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// The || stops at an empty query, so bindService is not tried when no service resolves. On
		// either failure the connection is dropped, leaving dispose nothing to unbind, and the
		// listener is called at once with code 3.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// Unbinds only what startSetup bound; clearing the listener makes a late activity result
		// return false.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Reads the owned items and, when asked, the details of the given SKUs on a background thread;
	 * the listener is called on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Built on the main looper, so the listener runs on the main thread whichever thread
		// called this method.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				// Starts as success and is replaced on any exception. The inventory is still
				// delivered with whatever was added before the failure, e.g. verified purchases
				// survive a failed getSkuDetails.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				final Inventory inventory = new Inventory();
				try {
					for (Purchase purchase : getOwnedPurchases()) {
						// Purchases whose signature fails are dropped, so hasPurchase is false for
						// them.
						if (verifyPurchase(purchase.mOriginalJson, purchase.mSignature)) {
							inventory.mPurchaseMap.put(purchase.getSku(), purchase);
						} else {
							logDebug("Purchase signature verification failed for " + purchase.getSku());
						}
					}
					if (querySkuDetails) {
						Bundle skus = new Bundle();
						skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
						Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, skus);
						// A non-zero code throws here and is turned into the -1000 result by the
						// catch below.
						checkResponse(details, "getSkuDetails");
						for (String json : details.getStringArrayList("DETAILS_LIST")) {
							SkuDetails skuDetails = new SkuDetails(json);
							inventory.mSkuMap.put(skuDetails.mSku, skuDetails);
						}
					}
				} catch (Exception e) {
					result = new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e.getMessage());
				}
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Starts the billing service's buy screen; the result comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			// Bundle.getInt gives 0 for a missing code, which counts as success.
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the buy screen starts so that its result can be matched in
			// handleActivityResult.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Any failure, including a missing buy intent, reaches the listener with code -1000
			// and no purchase.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to launch the purchase flow: " + e.getMessage()), null);
		}
	}

	/**
	 * Returns false for a result of another request; otherwise reports the verified purchase, or
	 * why there is none, to the purchase listener.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of other requests, or results arriving with no pending purchase, are left to the
		// caller.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a listener that starts another purchase keeps that
		// new pending state.
		mPurchaseListener = null;

		// A missing RESPONSE_CODE extra counts as 0; no data at all gives -1000.
		int response = data == null ? IABHELPER_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		Purchase purchase = null;
		IabResult result;
		// Checked in order. For example, RESULT_OK with response 7 gives code 7, and any other
		// non-canceled result with response 0 gives -1000. Only a verified, parseable purchase
		// gives 0.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_ERROR : response, "Problem purchasing item.");
		} else if (!verifyPurchase(purchaseData, signature)) {
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		} else {
			try {
				// Parsed only after the signature checks, so an unverified payload never becomes a
				// Purchase.
				purchase = new Purchase(purchaseData, signature);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch (Exception e) {
				result = new IabResult(IABHELPER_ERROR, "Failed to parse purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consumes the owned purchase of that SKU so that it can be bought again.
	 */
	public void consumeTestItem(String sku) throws Exception {
		// Consumes every owned purchase with that product id; the service's response is only
		// logged, while service exceptions reach the caller.
		for (Purchase purchase : getOwnedPurchases()) {
			if (purchase.getSku().equals(sku)) {
				int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
				logDebug("Consumed " + sku + ", response " + response);
			}
		}
	}

	private List<Purchase> getOwnedPurchases() throws Exception {
		List<Purchase> purchases = new ArrayList<Purchase>();
		String continuationToken = null;
		// Pages through the owned items: each page's continuation token asks for the next, and a
		// null or empty token ends the loop.
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			checkResponse(owned, "getPurchases");
			ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are parallel: entry i of one belongs to entry i of the
			// other.
			for (int i = 0; i < purchaseData.size(); i++) {
				purchases.add(new Purchase(purchaseData.get(i), signatures.get(i)));
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));
		return purchases;
	}

	/**
	 * Turns a non-zero response code into an IllegalStateException that names the call.
	 */
	private static void checkResponse(Bundle bundle, String call) {
		int response = bundle.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IllegalStateException(call + " failed with response " + response);
		}
	}

	/**
	 * True only when the signature is the app key's SHA1withRSA signature of the purchase data.
	 */
	boolean verifyPurchase(String purchaseData, String signature) {
		// Null or empty input is rejected without touching the key.
		if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is decoded on every call; a bad key, bad Base64 or any other failure is
			// logged and makes the check false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// Verifies the exact UTF-8 bytes of the signed JSON, which is why Purchase keeps the
			// original text.
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}
}
