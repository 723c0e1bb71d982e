/*
 * Thin wrapper over FlurryAgent. setMainActivity must be called before startFlurry and stopFlurry,
 * whose session calls use that activity's application context. The logEvent variants build a
 * HashMap of up to three key-value pairs and pass it with the event name. Every method except
 * stopFlurry catches any exception and prints its stack trace instead of rethrowing. The public
 * static strings are event, parameter and value names passed to these calls, as in the own-ad
 * click in AdGeneratorService.
 */
package com.privotec.mobile.services;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class AnalyticsService {
	
	@Inject
	ApplicationService applicationService;
	
	public static String FLURRY_PARAM_PAGE_NUMBER = "Page Number";
	public static String FLURRY_EVENT_OWN_ADS_BUTTON_CLICKED = "Own Ads Button Clicked";
	public static String FLURRY_PARAM_AD_IMAGE_NAME = "Ad Image Name";
	
	public static String FLURRY_EVENT_APPLICATION_SHELF_APP_STORE = "Application Shelf - Open App Store";
	public static String FLURRY_EVENT_APPLICATION_SHELF_INSTALLED = "Application Shelf - Open Installed App";
	public static String FLURRY_PARAM_APP_NUMBER = "App Number";
	public static String FLURRY_PARAM_APP_NAME = "App Name";
	
	public static String FLURRY_EVENT_TOTAL_INAPP_PURCHASE = "Total In-App Purchase";
	public static String FLURRY_EVENT_INAPP_PURCHASE_PREFIX = "In-App Purchase";
	public static String FLURRY_PARAM_INAPP_ACTION = "Action";
	
	public static String FLURRY_EVENT_APP_RATER_GOOGLE = "App Rater Google Play";
	public static String FLURRY_EVENT_APP_RATER_AMAZON = "App Rater Amzon";
	
	public static String FLURRY_VALUE_CANCELED_NO_INTERNET = "Canceled - no Internet connection";
	public static String FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE = "Purchase completed successfully - after purchase request";
	public static String FLURRY_VALUE_PURCHASE_COMPLETED_SUCCESSFUL = "Purchase completed successfully";
	public static String FLURRY_VALUE_PURCHASE_COMPLETED_ALREADY_ENTITLED = "Purchase already entitled";
	public static String FLURRY_VALUE_PURCHASE_INVALID_SKU = "Purchase failed due to invalid SKU";
	public static String FLURRY_VALUE_PURCHASE_FAILED = "Purchase failed";
	public static String FLURRY_VALUE_BILLING_NOT_SUPPORTED = "Google Play billing not supported";
	
	public static String FLURRY_EVENT_BACK_PRESSED = "Back Pressed";
	public static String FLURRY_PARAM_OPERATION_TYPE = "Operation Type";
	public static String FLURRY_VALUE_SHOW_EXIT_DIALOG = "show exit dialog";
	public static String FLURRY_VALUE_START_BOOKSHELF = "start bookshelf";
	public static String FLURRY_VALUE_HIDE_EXIT_DIALOG = "hide exit dialog";
	public static String FLURRY_EVENT_EXIT_DIALOG_YES = "exit dialog - user pressed yes";
	public static String FLURRY_EVENT_EXIT_DIALOG_NO = "exit dialog - user pressed no";
	
	public static String FLURRY_EVENT_SCREEN_RESOLUTION = "Screen Resolution";
	public static String FLURRY_PARAM_SCREEN_WIDTH = "Screen width";
	public static String FLURRY_PARAM_SCREEN_HEIGHT = "Screen height";	
	
	public static String FLURRY_EVENT_DEVICE_INFO 		= "Device Info";
	public static String FLURRY_PARAM_DEVICE_IDIOM 		= "Device Idiom";
	public static String FLURRY_PARAM_DEVICE_MODEL 		= "Device Model";
	public static String FLURRY_PARAM_DEVICE_SYSTEM_VERSION = "System Version";
	public static String FLURRY_VALUE_DEVICE_IDIOM_TABLET = "Tablet";
	public static String FLURRY_VALUE_DEVICE_IDIOM_MINI_TABLET = "Mini Tablet";
	public static String FLURRY_VALUE_DEVICE_IDIOM_PHONE = "Phone";
	
	/**
	 * Null until setMainActivity is called; using it earlier throws NullPointerException, which
	 * startFlurry catches and stopFlurry does not.
	 */
	Activity mainActivity;
	
	public void setMainActivity(Activity mainActivityIn)
	{
		mainActivity = mainActivityIn;
	}
	
	public void startFlurry(String key)
	{
		try
		{
			FlurryAgent.setLogEvents(true);
			FlurryAgent.onStartSession(mainActivity.getApplicationContext(), key);
			FlurryAgent.setLogEvents(true);
		}
		catch (Exception e)
		{		
			// Failures are only printed, so the caller gets no signal that the session did not
			// start.
			e.printStackTrace();
		}
        
	}
	
	/**
	 * A timed event stays open until endTimedEvent is called with the same name.
	 */
	public void logEvent(String log, boolean timed)
	{
		try
		{
			FlurryAgent.logEvent(log, timed);
		}
		catch (Exception e)
		{				
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds a fresh single-entry map on each call, so nothing is shared between events.
	 */
	public void logEventWithParam(String log, String key, String value, boolean timed)
	{
		try
		{
		Map<String, String> params = new HashMap<String,String>();
		params.put(key,value);
		FlurryAgent.logEvent(log, params, timed);
		}
		catch (Exception e)
		{				
			e.printStackTrace();
		}
	}
	
	/**
	 * If key1 equals key2, the HashMap keeps only value2, so the event carries one parameter
	 * instead of two.
	 */
	public void logEventWithParam2(String log, String key1, String value1, String key2, String value2, boolean timed)
	{
		try
		{
			Map<String, String> params = new HashMap<String,String>();
			params.put(key1,value1);
			params.put(key2,value2);
			FlurryAgent.logEvent(log, params, timed);
		}
		catch (Exception e)
		{	
			e.printStackTrace();
		}
	}
	
	/**
	 * Later duplicate keys overwrite earlier ones, so key3 wins over key1 or key2 when they match.
	 */
	public void logEventWithParam3(String log, String key1, String value1, String key2, String value2, String key3, String value3, boolean timed)
	{
		try
		{
			Map<String, String> params = new HashMap<String,String>();
			params.put(key1,value1);
			params.put(key2,value2);
			params.put(key3,value3);
			FlurryAgent.logEvent(log, params, timed);
		}
		catch (Exception e)
		{		
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes a timed event opened by a logEvent call with the same name and timed set to true.
	 */
	public void endTimedEvent(String log)
	{
		try
		{
			FlurryAgent.endTimedEvent(log);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Has no try/catch, so any exception from ending the session, including one from a null
	 * mainActivity, reaches the caller.
	 */
	public void stopFlurry()
	{
		FlurryAgent.onEndSession(mainActivity.getApplicationContext());
	}

}
