// Stand-in for the Amazon Appstore purchasing SDK (billing service). There is no Appstore here:
// it answers unpaid, through the registered observer on the main thread. The SDK is available in
// sandbox mode for one stand-in user, it has no catalogue (every asked SKU is unavailable), every
// purchase fails, and the user owns nothing.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class PurchasingManager {
	static final String TAG = "PurchasingManager";
	static final String USER_ID = "standInUser";

	private static BasePurchasingObserver observer;
	private static int requestCount = 0;

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		post(new Runnable() {
			public void run() {
				observer.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = nextRequestId("getUserId");
		post(new Runnable() {
			public void run() {
				observer.onGetUserIdResponse(new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
			}
		});
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final String requestId = nextRequestId("itemData " + skus);
		final Set<String> unavailableSkus = new HashSet<String>(skus);
		post(new Runnable() {
			public void run() {
				observer.onItemDataResponse(new ItemDataResponse(requestId, ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
						unavailableSkus, new HashMap<String, Item>()));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = nextRequestId("purchase " + sku);
		post(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(new PurchaseResponse(USER_ID, PurchaseResponse.PurchaseRequestStatus.FAILED, null));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(final Offset offset) {
		final String requestId = nextRequestId("purchaseUpdates " + offset);
		post(new Runnable() {
			public void run() {
				// This answer echoes the requested offset, where the Amazon SDK gives the offset
				// to resume from.
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
						Collections.<Receipt>emptySet(), Collections.<String>emptySet(), offset, false));
			}
		});
		return requestId;
	}

	private static synchronized String nextRequestId(String request) {
		String requestId = Integer.toString(++requestCount);
		Log.i(TAG, "request " + requestId + ": " + request);
		return requestId;
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
