/*
 * Hosts the Cocos2d-x game and wires the injected services to it. onCreate injects fields from the
 * shared root injector, hands the activity to the services that need it, logs a device-info
 * analytics event and sets up Parse push. Flurry sessions follow onStart and onStop. The ad layout
 * is built at most once per instance, either on window focus or straight away when the activity is
 * recreated after onSaveInstanceState.
 */
package com.privotec.mpandroid;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.parse.ParseInstallation;
import com.parse.PushService;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.AppLauncherService;
import com.privotec.mobile.services.AppRaterService;
import com.privotec.mobile.services.ApplicationService;
import com.privotec.mobile.services.CameraService;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.EmailComposerService;
import com.privotec.mobile.services.LanguageService;
import com.privotec.mobile.services.NotificationService;
import com.privotec.mobile.services.PrivotecApplication;
import com.privotec.mobile.services.VideoPlayerService;
import com.privotec.mobile.services.di.DI;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MainActivity extends Cocos2dxActivity
{
	/**
	 * Whole-inch diagonal bounds used by getDeviceIdiom: below 6 is a phone, 6 or 7 is a mini
	 * tablet, and 8 and above is a tablet.
	 */
	public static final int PHONE_MAX_INCHES = 6;
	public static final int MINI_TABLET_INCHES = 8;

	/**
	 * Runs when the class is first loaded, before any native call from the activity.
	 */
	static
	{
		System.loadLibrary("cocos2d");
		System.loadLibrary("lua");
		System.loadLibrary("box2d");
		System.loadLibrary("game");
	}

	@Inject
	AppRaterService appRaterService;

	@Inject
	ConfigurationService configurationService;

	@Inject
	VideoPlayerService videoPlayerService;

	@Inject
	EmailComposerService mailService;

	@Inject
	ApplicationService applicationService;

	@Inject
	LanguageService languageService;

	@Inject
	AppLauncherService appLauncherService;

	@Inject
	CameraService cameraService;

	@Inject
	AnalyticsService analyticsService;

	@Inject
	NotificationService notificationService;

	private boolean mAdsStarted = false;
	/**
	 * Static, so it survives the activity being recreated within the same process. It is set in
	 * onSaveInstanceState and reset in onCreate.
	 */
	private static boolean mActivityDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			// Reuses the root injector if one exists. Every @Inject field is used below, so an
			// injection failure is rethrown rather than ignored.
			Injector injector = DI.createInjector(this.getApplicationContext());
			injector.injectMembers(this);
		}
		catch (Exception e)
		{
			if (LOG_ENABLE)
			{
				System.out.println("eeeee");
			}
			throw new RuntimeException(e);
		}

		appLauncherService.setMainActivity(this);
		mailService.setMainActivity(this);
		cameraService.setMainActivity(this);
		mailService.setScreenShotInterface(mGLSurfaceView.getRenderer());

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		initAppRater();
		configurationService.setMainActivity(this);
		configurationService.initAppsflyer();

		// Report the device info event
		analyticsService.logEventWithParam3(AnalyticsService.FLURRY_EVENT_DEVICE_INFO,
											AnalyticsService.FLURRY_PARAM_DEVICE_IDIOM, getDeviceIdiom(),
											AnalyticsService.FLURRY_PARAM_DEVICE_MODEL, Build.MODEL,
											AnalyticsService.FLURRY_PARAM_DEVICE_SYSTEM_VERSION, Build.VERSION.RELEASE, false);

		initParsePushNotification();

		// A recreated activity is a new instance with mAdsStarted false, so ads are set up here
		// without waiting for focus.
		if (mActivityDestroyed)
		{
			mActivityDestroyed = false;

			initRelativeLayout();
			handleAds();
		}
	}

	private void initParsePushNotification()
	{
		PrivotecApplication app = (PrivotecApplication) getApplication();
		// Push setup is skipped entirely when the application has not initialized Parse.
		if (app.isParseInitialized())
		{
			PushService.subscribe(this, "", MainActivity.class);
			PushService.setDefaultPushCallback(this, MainActivity.class);

			if (languageService != null)
			{
				languageService.sendCurrentLanguage();
			}

			ParseInstallation installation = ParseInstallation.getCurrentInstallation();

			if (installation != null)
			{
				installation.put("deviceIdiom", getDeviceIdiom());
				installation.saveInBackground();
			}
		}
	}

	private void initAppRater()
	{
		appRaterService.setMainActivity(this, mHandler, applicationService, configurationService);
	}


	@Override
	protected void onStart()
	{
		super.onStart();

		analyticsService.setMainActivity(this);
		// Flurry starts only when the configuration has a flurryKey, while onStop calls stopFlurry
		// either way.
		String flurryKey = configurationService.get("flurryKey");
		if (flurryKey != null)
		{
			analyticsService.startFlurry(flurryKey);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		analyticsService.stopFlurry();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mActivityDestroyed = true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus change; the mAdsStarted guard limits ad setup to the first call.
		initRelativeLayout();
	}

	private void initRelativeLayout()
	{
		if (mAdsStarted == false)
		{
			// The flag is set before the adKey check, so a missing key is not retried for this
			// instance.
			mAdsStarted = true;
			String adKey = configurationService.get("adKey");

			if (adKey != null)
			{
				initAdGeneratorService();

				mRelativeLayout = new RelativeLayout(this);
				RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
																					   android.view.ViewGroup.LayoutParams.MATCH_PARENT);

				mRelativeLayout.setLayoutParams(rlParams);
				// mFramelayout comes from the superclass. The new full-screen layout is added to
				// it before super.initAds runs.
				mFramelayout.addView(mRelativeLayout);

				super.initAds();
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private int getScreenInches()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// For example, 1080x1920 pixels at 400 dpi gives 2.7 by 4.8 inches, a diagonal of about
		// 5.51, which truncates to 5 and so counts as a phone.
		float widthInches = metrics.widthPixels / metrics.xdpi;
		float heightInches = metrics.heightPixels / metrics.ydpi;
		double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
		return (int) diagonalInches;
	}

	private String getDeviceIdiom()
	{
		int screenInchesRatio = getScreenInches();
		String deviceType;

		if (screenInchesRatio < PHONE_MAX_INCHES)
		{
			deviceType = AnalyticsService.FLURRY_VALUE_DEVICE_IDIOM_PHONE;
		}
		else if (screenInchesRatio < MINI_TABLET_INCHES)
		{
			deviceType = AnalyticsService.FLURRY_VALUE_DEVICE_IDIOM_MINI_TABLET;
		}
		else
		{
			deviceType = AnalyticsService.FLURRY_VALUE_DEVICE_IDIOM_TABLET;
		}

		return deviceType;
	}
}
