/*
 * Robolectric tests that drive Google Play and Amazon billing through a started MainActivity and
 * check the results in alert dialogs, the logs, the shared price map, user data, the ad container
 * and the calls made to the game. Google tests bind the test's own in-app billing binder. The
 * Amazon test works through the observer held by the PurchasingManager stub. Order matters: the
 * product list, the own-ad image and the binder must be in place before startMain, because the
 * services read them while the activity starts. Price loading, ad views and store answers arrive
 * through posted work, so the tests call idle or waitFor before asserting.
 */
package com.privotec.mobile.services.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.ViewGroup;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.android.vending.billing.IInAppBillingService;
import com.privotec.mobile.services.AppTestBase;
import com.privotec.mobile.services.ApplicationService;
import com.privotec.mobile.services.GameShadows;
import com.privotec.mobile.services.UserDataService;
import com.privotec.mobile.services.billing.amazon.AmazonInAppPurchaseService;
import com.privotec.mobile.services.billing.google.GoogleInAppPurchaseService;
import com.privotec.mpandroid.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class BillingTest extends AppTestBase {
	/**
	 * Store ids are the package name, an underscore and the item. These are the SKUs that the
	 * binders, receipts and logs carry.
	 */
	static final String FULL_VERSION = "com.privotec.pussinboots_fullversion";
	static final String REMOVE_ADS = "com.privotec.pussinboots_removeads";

	@Test
	public void googleBillingIsUnavailableHereAndPurchasesExplainWhy() throws Exception {
		MainActivity activity = startMain().get();
		InAppPurchaseServiceBase billing = get(GoogleInAppPurchaseService.class);
		billing.purchase("shelf", InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS);
		// The dialog is shown from posted work, so it exists only after the main looper runs.
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Can't make purchases", shadowOf(dialog).getTitle());
		assertTrue(logged("FlurryAgent", "{Action=Google Play billing not supported}"));
		// The neutral button opens the Google Play support page in the browser.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("http://support.google.com/googleplay"));

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the purchase is cancelled by the connection check. That dialog
		// has no neutral help button.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		billing.purchase("shelf", InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS);
		idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Internet Connection Not Found", shadowOf(dialog).getTitle());
		assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
		assertTrue(logged("FlurryAgent", "{Action=Canceled - no Internet connection}"));
	}

	@Test
	public void googlePlayGivesPricesAndAnUnverifiedPurchaseFails() throws Exception {
		writeContent();
		// The binder must be bound before the activity starts, since billing setup binds to it
		// during startup.
		final List<String> calls = bindGooglePlay();
		final MainActivity activity = startMain().get();
		// Prices arrive after the asynchronous SKU-detail query. The binder gives $0.99 for
		// remove-ads and $2.99 for everything else.
		waitFor(() -> "$0.99".equals(InAppPurchaseServiceBase.mStorePricesMap.get(REMOVE_ADS)));

		assertEquals("$2.99", billing().getProductPriceAndCurrencyString(InAppPurchaseServiceBase.IN_APP_PRODUCT_FULL_VERSION));
		// The first getPurchases page carries the token page2, so a second call with it shows that
		// paging is followed to the end.
		assertTrue(calls.contains("getPurchases page2"));
		// Both items stay 0 even though the binder reports the full version as owned. That owned
		// purchase is not granted from its signature data.
		assertEquals("0", get(UserDataService.class).get(InAppPurchaseServiceBase.IN_APP_PRODUCT_FULL_VERSION));
		assertEquals("0", get(UserDataService.class).get(InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS));

		billing().purchase("shelf", InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS);
		idle();
		// The buy intent was started with request code 10001, and the result must come back with
		// the same code to reach the purchase flow.
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// The purchase data names remove-ads, but it carries the same signature that the owned
		// full version carried.
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl")
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\": \"" + REMOVE_ADS + "\", \"purchaseToken\": \"t1\"}");
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, result);

		assertTrue(logged("FlurryAgent", "In-App Purchase: " + REMOVE_ADS + " {Action=Purchase failed}"));
		assertFalse(billing().isPurchased(InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS));
		// The failed purchase leaves ads on.
		assertTrue(billing().isAdsActive());
	}

	@Test
	public void verifiedRemoveAdsPurchaseRemovesTheAdsAndRefundRestoresThem() throws Exception {
		writeContent();
		MainActivity activity = startMain().get();
		ViewGroup container = adContainer(activity);
		// Startup adds one ad view to the container, and removing ads empties it.
		waitFor(() -> container.getChildCount() == 1);

		// onItemPurchased is called directly, skipping any store answer and verification.
		billing().onItemPurchased(REMOVE_ADS);
		// The ad view is removed through posted work, so the looper must run first.
		idle();
		assertEquals(0, container.getChildCount());
		assertTrue(billing().isPurchased(InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS));
		assertFalse(billing().isPurchased(InAppPurchaseServiceBase.IN_APP_PRODUCT_FULL_VERSION));
		// The game gets the remove-ads variable set to 1.0 and a completion call.
		assertTrue(GameShadows.calls.containsAll(Arrays.asList("setVar inAppProductRemoveAds 1.0", "inAppPurchaseComplete")));

		billing().onItemPurchaseRefund(REMOVE_ADS);
		assertTrue(billing().isAdsActive());
		// Owning the full version also counts as owning remove-ads.
		billing().onItemPurchased(FULL_VERSION);
		assertTrue(billing().isPurchased(InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS));
		// Refunding remove-ads while the full version is owned does not bring the ads back as
		// unpurchased.
		billing().onItemPurchaseRefund(REMOVE_ADS);
		assertTrue(billing().isPurchased(InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS));
	}

	@Test
	public void amazonStandInAnswersUnpaidAndDeliveredReceiptsApply() throws Exception {
		writeContent();
		// The store config selects the Amazon service instead of Google.
		setConfig("store", "amazon");
		MainActivity activity = startMain().get();
		ViewGroup container = adContainer(activity);
		// At startup, the Amazon service asks for purchase updates from the beginning. The stub
		// logs each request as it is made.
		waitFor(() -> logged("PurchasingManager", "purchaseUpdates BEGINNING") && container.getChildCount() == 1);
		// The item-data request logged at startup names the remove-ads SKU.
		assertTrue(logged("PurchasingManager", REMOVE_ADS));

		InAppPurchaseServiceBase amazon = get(AmazonInAppPurchaseService.class);
		amazon.purchase("shelf", InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS);
		// The stub answers every purchase with FAILED and no receipt, so the purchase fails and
		// nothing is granted.
		waitFor(() -> logged("FlurryAgent", "In-App Purchase: " + REMOVE_ADS + " {Action=Purchase failed}"));
		assertFalse(amazon.isPurchased(InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS));

		BasePurchasingObserver observer = observer();
		// A successful entitled receipt is fed to the service's own observer, as the Appstore
		// would deliver it.
		observer.onPurchaseResponse(new PurchaseResponse("standInUser", PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
				new Receipt(REMOVE_ADS, Item.ItemType.ENTITLED, null)));
		waitFor(() -> amazon.isPurchased(InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS) && container.getChildCount() == 0);

		// A purchase-updates answer listing remove-ads among the revoked SKUs acts as a refund.
		// The game gets inAppPurchaseRefund, and the item is no longer purchased.
		observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("r1", "standInUser", PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				Collections.<Receipt>emptySet(), Collections.singleton(REMOVE_ADS), Offset.fromString("2"), false));
		waitFor(() -> GameShadows.calls.contains("inAppPurchaseRefund"));
		assertFalse(amazon.isPurchased(InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS));
	}

	private static InAppPurchaseServiceBase billing() {
		return get(GoogleInAppPurchaseService.class);
	}

	private static BasePurchasingObserver observer() throws Exception {
		// The service registers this observer with PurchasingManager at startup; here it is read
		// from the stub's private static field by name.
		return (BasePurchasingObserver) getStatic(PurchasingManager.class, "observer");
	}

	/** The product list and an own-ad image, in the app's content folder. */
	private static void writeContent() throws Exception {
		File content = get(ApplicationService.class).getExternalFilesDir();
		write(new File(content, "MKStoreKitConfigs.plist"), PLIST);
		image(new File(content, "ownAd1.png"), 8, 8, 0xFF3366CC);
	}

	/** A Google Play billing service of the test's own that sells both products and owns an unsigned full version. */
	private static List<String> bindGooglePlay() {
		final List<String> calls = new ArrayList<String>();
		final Application app = RuntimeEnvironment.getApplication();
		IInAppBillingService.Stub service = new IInAppBillingService.Stub() {
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				// 0 is Play billing's OK response, so billing is reported as supported for any
				// type.
				return 0;
			}

			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
				ArrayList<String> details = new ArrayList<String>();
				for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
					// One JSON detail is built for each SKU asked, with the price picked by SKU.
					details.add("{\"productId\": \"" + sku + "\", \"price\": \"" + (sku.equals(REMOVE_ADS) ? "$0.99" : "$2.99") + "\"}");
				}
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("DETAILS_LIST", details);
				return bundle;
			}

			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle bundle = new Bundle();
				// The buy intent only starts the action buy. The test then delivers the purchase
				// result itself through onActivityResult.
				bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
				return bundle;
			}

			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				calls.add("getPurchases " + continuationToken);
				Bundle bundle = new Bundle();
				// Paging is two pages: the first, with a null token, holds the owned full version
				// and the token page2. The second is empty with no token, which ends the listing.
				boolean first = continuationToken == null;
				bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(first
						? Arrays.asList("{\"productId\": \"" + FULL_VERSION + "\", \"purchaseToken\": \"t0\"}") : Collections.<String>emptyList()));
				bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(first ? Arrays.asList("c2lnbmF0dXJl") : Collections.<String>emptyList()));
				bundle.putString("INAPP_CONTINUATION_TOKEN", first ? "page2" : null);
				return bundle;
			}

			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				// Consuming any token reports OK.
				return 0;
			}
		};
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.serviceInfo = new ServiceInfo();
		resolveInfo.serviceInfo.packageName = "com.android.vending";
		resolveInfo.serviceInfo.name = "BillingService";
		// The package manager must resolve the Play billing bind intent to a service, or binding
		// finds nothing.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
		// Binding with that intent connects to this Stub. The Stub attaches its descriptor, so
		// asInterface gets it back as a local interface without any IPC.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "BillingService"), service);
		return calls;
	}
}
