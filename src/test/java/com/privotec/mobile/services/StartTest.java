/*
 * Checks a single start of MainActivity. The start-up calls to the analytics, attribution, push
 * and ad libraries are checked as log lines. The test also checks the frame holding the engine
 * view beside the ad layout, and the analytics session ending on pause and stop.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.privotec.mpandroid.MainActivity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

	@Test
	public void appStartsWithAnalyticsPushAndAds() {
		ActivityController<MainActivity> controller = startMain();

		assertTrue(logged("FlurryAgent", "logEvent Device Info"));
		assertTrue(logged("FlurryAgent", "Device Idiom=Phone"));
		assertTrue(logged("AppsFlyerLib", "sendTracking pussinboots-appsflyer"));
		assertTrue(logged("Parse", "initialize pussinboots-parse-app pussinboots-parse-client"));
		assertTrue(logged("Parse", "subscribe '' com.privotec.mpandroid.MainActivity"));
		assertTrue(logged("Parse", "deviceIdiom=Phone, language=en"));
		assertTrue(logged("FlurryAgent", "onStartSession pussinboots-flurry"));
		assertTrue(logged("AdView", "loadAd pussinboots-banner 320x50"));
		assertTrue(get(ConfigurationService.class).mAppsFlyerStarted);
		// The content view's first child is the frame that holds the engine view and the ad
		// layout.
		ViewGroup frame = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(frame.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// the banner failed to load, so it left the ad layout for the own ads, of which none is there
		assertEquals(0, ((RelativeLayout) frame.getChildAt(1)).getChildCount());
		// Pausing and stopping the activity must end the analytics session.
		controller.pause().stop();
		assertTrue(logged("FlurryAgent", "onEndSession"));
	}
}
