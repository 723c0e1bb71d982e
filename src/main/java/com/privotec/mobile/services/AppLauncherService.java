package com.privotec.mobile.services;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Opens another app, or its store page when it is not installed.
 */
@Singleton
public class AppLauncherService {

	@Inject
	AnalyticsService analyticsService;

	private Activity mainActivity;

	public void setMainActivity(Activity activity) {
		mainActivity = activity;
	}

	/**
	 * Launches the installed app of that package, else opens appUrl; logEvent logs which one with
	 * the app's number and name.
	 */
	public void OpenAppImpl(String appPackageName, String appUrl, int appNumber, boolean logEvent) {
		String event = AnalyticsService.FLURRY_EVENT_APPLICATION_SHELF_INSTALLED;
		// This is null when no app of that package is installed or it has no launch activity. The
		// store URL is then opened instead.
		Intent intent = mainActivity.getPackageManager().getLaunchIntentForPackage(appPackageName);
		if (intent == null) {
			event = AnalyticsService.FLURRY_EVENT_APPLICATION_SHELF_APP_STORE;
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
		}
		// setMainActivity must have run first, since mainActivity starts as null.
		mainActivity.startActivity(intent);

		// The event names which branch ran: installed app or store page.
		if (logEvent) {
			analyticsService.logEventWithParam2(event, AnalyticsService.FLURRY_PARAM_APP_NUMBER, Integer.toString(appNumber),
					AnalyticsService.FLURRY_PARAM_APP_NAME, appPackageName, false);
		}
	}
}
