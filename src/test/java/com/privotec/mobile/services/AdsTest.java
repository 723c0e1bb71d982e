/*
 * Robolectric tests of the banner services, the fallback to own ads and the ad size rule, run
 * against MainActivity.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.privotec.mpandroid.MainActivity;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AdsTest extends AppTestBase {

	@Test
	public void failedBannerFallsBackToOwnAdsThatRotateAndOpenTheirUrls() throws Exception {
		File content = get(ApplicationService.class).getExternalFilesDir();
		image(new File(content, "ownAd2.png"), 8, 8, Color.BLUE);
		ConfigurationService config = get(ConfigurationService.class);
		// MoPub is chosen as the network and adDisplayTime is 1 so that own ads rotate quickly.
		config.jObj.put("adNetwork", "mopub");
		config.jObj.put("adDisplayTime", "1");

		MainActivity activity = startMain().get();
		final ViewGroup container = adContainer(activity);
		assertTrue(logged("MoPubView", "loadAd pussinboots-banner"));
		// Waits until the banner has been replaced by a single own-ad Button, the fallback from
		// handleAds.
		waitFor(() -> container.getChildCount() == 1 && container.getChildAt(0) instanceof Button);
		Button button = (Button) container.getChildAt(0);
		assertEquals(Color.BLUE, ((BitmapDrawable) button.getBackground()).getBitmap().getPixel(0, 0));

		// Clicking opens the ad's store page and logs the click.
		button.performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.privotec.ownad2", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(logged("FlurryAgent", "logEvent Own Ads Button Clicked"));

		// A second image appears in the content dir; rotation must then show a new button with its
		// red pixels.
		image(new File(content, "ownAd1.png"), 8, 8, Color.RED);
		waitFor(() -> container.getChildCount() == 1 && container.getChildAt(0) != button);
		assertEquals(Color.RED, ((BitmapDrawable) container.getChildAt(0).getBackground()).getBitmap().getPixel(0, 0));

		// applyAds(false) runs removeBannerAds on the UI thread and leaves the container empty.
		activity.applyAds(false);
		assertEquals(0, container.getChildCount());
	}

	@Test
	public void networkBannersRequestReportAndRemove() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RelativeLayout container = new RelativeLayout(activity);
		ConfigurationService config = get(ConfigurationService.class);
		config.jObj.put("testDevice", "[\"device1\"]");

		AdMobAdGeneratorService adMob = new AdMobAdGeneratorService(config, activity, "key1");
		ViewGroup adView = adMob.requestBannerAds(container);
		// A second request returns the same view and adds no child.
		assertSame(adView, adMob.requestBannerAds(container));
		assertEquals(1, container.getChildCount());
		assertTrue(logged("AdView", "loadAd key1 320x50 testDevices=[device1]"));
		// Idling lets the test load fail, which sets mFailedToGetAd; onReceiveAd then clears it.
		idle();
		assertTrue(Cocos2dxActivity.mFailedToGetAd);
		adMob.onReceiveAd(null);
		assertFalse(Cocos2dxActivity.mFailedToGetAd);
		// Removing stops loading, disables the view and detaches it; a new request reattaches the
		// same view.
		adMob.removeBannerAds();
		assertTrue(logged("AdView", "stopLoading key1"));
		assertFalse(adView.isEnabled());
		assertEquals(0, container.getChildCount());
		assertSame(adView, adMob.requestBannerAds(container));
		assertEquals(1, container.getChildCount());

		MoPubAdGeneratorService moPub = new MoPubAdGeneratorService(config, activity, "key2");
		ViewGroup moPubView = moPub.requestBannerAds(container);
		assertEquals(2, container.getChildCount());
		assertTrue(logged("MoPubView", "loadAd key2"));
		idle();
		assertTrue(Cocos2dxActivity.mFailedToGetAd);
		// MoPub removal detaches only its own view, leaving AdMob's.
		moPub.removeBannerAds();
		assertFalse(moPubView.isEnabled());
		assertEquals(1, container.getChildCount());
		assertSame(moPubView, moPub.requestBannerAds(container));
		assertEquals(2, container.getChildCount());
	}

	@Test
	public void adSizeIsTheLargestBelowSeventyPercentOfTheWidth() {
		AdGeneratorService ads = new AdGeneratorService();
		// Worked case: 70% of 1280 is 896, so 728x90 fits and the margin is (1280 - 728) / 2 =
		// 276. At 800 the limit is 560, which rules out 728, and 468 gives (800 - 468) / 2 = 166.
		// At density 2 only 320x50, scaled to 640x100, fits under 896, centred with 320.
		assertLayout(ads.getAdLayoutParams(metrics(1280, 800, 1)), 728, 90, 276);
		assertLayout(ads.getAdLayoutParams(metrics(800, 480, 1)), 468, 60, 166);
		assertLayout(ads.getAdLayoutParams(metrics(480, 320, 1)), 320, 50, 80);
		assertLayout(ads.getAdLayoutParams(metrics(1280, 800, 2)), 640, 100, 320);
	}

	/**
	 * Checks size, left margin and bottom alignment.
	 */
	private static void assertLayout(RelativeLayout.LayoutParams params, int width, int height, int leftMargin) {
		assertEquals(width, params.width);
		assertEquals(height, params.height);
		assertEquals(leftMargin, params.leftMargin);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
	}

	private static DisplayMetrics metrics(int width, int height, float density) {
		DisplayMetrics metrics = new DisplayMetrics();
		metrics.widthPixels = width;
		metrics.heightPixels = height;
		metrics.density = density;
		return metrics;
	}
}
