/*
 * Hosts the engine view and ties the app's services to the activity lifecycle. onCreate sets up
 * the static main-thread handler, the engine view and the in-app purchase service chosen by the
 * "store" setting. Later lifecycle callbacks and activity results are passed to that service.
 * Other code posts numbered messages to mHandler, which turns them into dialogs and ad changes.
 * Banner ads fall back once to the app's own ads when the network banner failed.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.inject.Injector;
import com.privotec.mobile.services.AdGeneratorService;
import com.privotec.mobile.services.AdMobAdGeneratorService;
import com.privotec.mobile.services.AppLauncherService;
import com.privotec.mobile.services.AppRaterService;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.DialogInfoMessage;
import com.privotec.mobile.services.MoPubAdGeneratorService;
import com.privotec.mobile.services.RepositoryService;
import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.services.billing.amazon.AmazonInAppPurchaseService;
import com.privotec.mobile.services.billing.google.GoogleInAppPurchaseService;
import com.privotec.mobile.services.di.DI;

/**
 * The app's base activity: the engine view, the ad container, the in-app purchase service and the
 * main thread handler that the services send their messages to.
 */
public class Cocos2dxActivity extends Activity {

	/**
	 * Follows the build's debug flag.
	 */
	public static boolean LOG_ENABLE = com.privotec.pussinboots.BuildConfig.DEBUG;

	/**
	 * Message codes: 3 show the next own ad, 4 show the rate dialog, 11 own-ad loop ended,
	 * 13 config updated or banner loaded/failed (see mFailedToGetAd), and 1 show a dialog.
	 */
	public static Handler mHandler;
	private static final int HANDLER_SHOW_DIALOG = 1;

	/**
	 * Static and written by the banner services: true after a banner failed to load, false after
	 * one arrives; handleAds reads it.
	 */
	public static boolean mFailedToGetAd = false;
	public static String mInAppKey = null;

	protected Cocos2dxGLSurfaceView mGLSurfaceView;
	protected FrameLayout mFramelayout;
	protected RelativeLayout mRelativeLayout;

	private AdGeneratorService mAdGeneratorService = null;
	/**
	 * Set the first time handleAds switches to own ads, so the switch happens at most once per
	 * activity.
	 */
	private boolean mOwnAdsStarted = false;
	private InAppPurchaseServiceBase mInAppPurchaseService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaced on each onCreate and static so that showInfoMessage and the services can reach
		// it; codes not listed in the switch are ignored.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_SHOW_DIALOG:
					showDialog((DialogInfoMessage) msg.obj);
					break;
				case 3:
					// Ignored until initAdGeneratorService or handleAds has set a service.
					if (mAdGeneratorService != null) mAdGeneratorService.createButton(getResources().getDisplayMetrics());
					break;
				case 4:
					// Takes the launcher from the root injector each time the dialog is shown.
					AppRaterService.showRateDialog(Cocos2dxActivity.this, DI.getRootInjector().getInstance(AppLauncherService.class));
					break;
				case 11:
					if (mAdGeneratorService != null) mAdGeneratorService.removeButton();
					break;
				case 13:
					handleAds();
					break;
				}
			}
		};

		mFramelayout = new FrameLayout(this);
		mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
		mFramelayout.addView(mGLSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mFramelayout);

		Injector injector = DI.createInjector(getApplicationContext());
		// "amazon".equals also handles a missing store value, which selects the Google service.
		if ("amazon".equals(injector.getInstance(ConfigurationService.class).get("store"))) {
			mInAppPurchaseService = injector.getInstance(AmazonInAppPurchaseService.class);
		} else {
			mInAppPurchaseService = injector.getInstance(GoogleInAppPurchaseService.class);
		}
		// init runs before start, and start is told false.
		mInAppPurchaseService.init(this);
		mInAppPurchaseService.start(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only the Amazon service gets the start callback.
		if (mInAppPurchaseService instanceof AmazonInAppPurchaseService) {
			((AmazonInAppPurchaseService) mInAppPurchaseService).activityStart(getApplicationContext());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mInAppPurchaseService.activityResumes();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so that a purchase flow's result reaches the purchase service.
		mInAppPurchaseService.activityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mInAppPurchaseService.destroy();
	}

	public static void showMessageBox(String title, String message) {
		showInfoMessage(title, message, null);
	}

	public static void showInfoMessage(String title, String message, String detailsLink) {
		// Posts rather than showing directly, so callers off the main thread still get the dialog
		// built on it; onCreate must have run so that mHandler exists.
		mHandler.obtainMessage(HANDLER_SHOW_DIALOG, new DialogInfoMessage(title, message, detailsLink)).sendToTarget();
	}

	private void showDialog(final DialogInfoMessage info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(info.title).setMessage(info.message).setPositiveButton("OK", null);
		// The Details button appears only when a link was given, and opens that link in a viewer.
		if (info.detailsLink != null) {
			builder.setNeutralButton("Details", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.detailsLink)));
				}
			});
		}
		builder.show();
	}

	public void purchase() {
		// runOnUiThread runs at once when already on the UI thread, else posts.
		runOnUiThread(new Runnable() {
			public void run() {
				mInAppPurchaseService.purchaseImpl();
			}
		});
	}

	public boolean isPurchasedImpl(String productId) {
		return mInAppPurchaseService.isPurchasedImpl(productId);
	}

	/**
	 * Creates the banner service of config "adNetwork" ("mopub" or AdMob) for config "adKey".
	 */
	protected void initAdGeneratorService() {
		ConfigurationService configurationService = DI.getRootInjector().getInstance(ConfigurationService.class);
		String adKey = configurationService.get("adKey");
		if ("mopub".equals(configurationService.get("adNetwork"))) {
			mAdGeneratorService = new MoPubAdGeneratorService(configurationService, this, adKey);
		} else {
			mAdGeneratorService = new AdMobAdGeneratorService(configurationService, this, adKey);
		}
	}

	/**
	 * Shows the ads unless remove-ads was bought.
	 */
	protected void initAds() {
		mInAppPurchaseService.initAds();
	}

	public void applyAds(final boolean show) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A call before an ad service exists does nothing.
				if (mAdGeneratorService == null) return;
				if (show) {
					mAdGeneratorService.requestBannerAds(mRelativeLayout);
				} else {
					mAdGeneratorService.removeBannerAds();
				}
			}
		});
	}

	/**
	 * When the network banner failed and ads are active, falls back once to the app's own ads.
	 */
	protected void handleAds() {
		// All four must hold: the banner failed, no fallback yet, a service to replace, and ads
		// active. The flag is set first, so later code 13 messages skip this.
		if (mFailedToGetAd && !mOwnAdsStarted && mAdGeneratorService != null && mInAppPurchaseService.isAdsActive()) {
			mOwnAdsStarted = true;
			mAdGeneratorService.removeBannerAds();
			Injector injector = DI.getRootInjector();
			// The own-ad service gets mHandler so it can post its own messages back here.
			mAdGeneratorService = new AdGeneratorService(this, mRelativeLayout, injector.getInstance(RepositoryService.class),
					injector.getInstance(ConfigurationService.class), injector.getInstance(AppLauncherService.class), mHandler);
		}
	}
}
