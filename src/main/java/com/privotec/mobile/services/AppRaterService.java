/*
 * Decides on each launch whether to ask the user to rate the app, using counters and timestamps
 * kept in the "apprater" shared preferences, and builds the rating dialog. setMainActivity must
 * run before start, because app_launched posts to the stored handler and the check reads network
 * state through the stored application service. When the check passes, the launch count and remind
 * date are reset and a message with what=4 goes to the main-thread handler. Settings live in
 * static fields, so all instances share them.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Singleton;
import com.privotec.mobile.services.di.DI;

import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class AppRaterService
{

	Activity			mainActivity			= null;
	static private Handler mMainThreadHandler 	= null;

	private static ApplicationService mApplicationService = null;
	private static ConfigurationService mConfigurationService = null;

	/**
	 * When true, any launch with an active network passes the check, skipping the day,
	 * launch-count and already-rated rules.
	 */
	static private boolean mRateAlways = false;
	/**
	 * Thresholds that setParams overrides unless passed -1; the day values are doubles, so 0.5
	 * means twelve hours.
	 */
	private static double		mDaysUntilPrompt = 3;
	private static int		mLaunchesUntilPrompt = 3;
	private static double		mDaysBeforeReminding = 3;
	private static String mAppTitle = "Help Spread the Word";
	private static String mAppPackageName = "";
	
	public void setMainActivity(Activity activity, Handler mainThreadHandler, ApplicationService applicationService, ConfigurationService configurationService)
	{
		mainActivity = activity;
		mMainThreadHandler = mainThreadHandler;
		mApplicationService = applicationService;
		mConfigurationService = configurationService;
	}
	
	public void setRateAlways(boolean alwaysRate)
	{
		mRateAlways = alwaysRate;
	}
	
	/**
	 * The link is stored even when null, while -1 keeps a threshold's current value, e.g.
	 * setParams(pkg, -1, 5, -1) changes only the launch threshold to 5.
	 */
	public void setParams(String link, double DaysUntilPrompt, int LaunchesUntilPrompt, double DaysBeforeReminding)
	{
		mAppPackageName = link;
		if(DaysUntilPrompt != -1)
		{
			mDaysUntilPrompt = DaysUntilPrompt;
		}
		if(LaunchesUntilPrompt != -1)
		{
			mLaunchesUntilPrompt = LaunchesUntilPrompt;
		}
		if(DaysBeforeReminding != -1)
		{
			mDaysBeforeReminding = DaysBeforeReminding;
		}
	}
	
	public void start(  ) 
	{
		if(Cocos2dxActivity.LOG_ENABLE) { 
			System.out.println("In start of App Rater");
		}
		app_launched(mainActivity);
	}
	
    public static void app_launched(Context mContext) {
    	
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        // Resetting the count and stamping remaind_me_date when prompting means the next prompt
        // waits mDaysBeforeReminding days from this one, whichever button is pressed.
        if (ratingConditionsHaveBeenMet(prefs, editor)) {
        	 editor.putLong("launch_count", 0);
             long current_date = System.currentTimeMillis();
             editor.putLong("remaind_me_date", current_date); 
        	final Message message = new Message();
			message.what = 4;
			mMainThreadHandler.sendMessage(message);
        }

        // Commit runs on every path, so the incremented launch count and a first-launch date are
        // saved even when no prompt is sent.
        editor.commit();
    }
    
    public static boolean ratingConditionsHaveBeenMet(SharedPreferences prefs, SharedPreferences.Editor editor) {
 
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        // The count is written before any check, so it also grows on offline launches; the first
        // launch stores 1.
        editor.putLong("launch_count", launch_count);
        
        // No active network means no prompt, and this runs before mRateAlways, so even that flag
        // needs connectivity.
        ConnectivityManager cm = (ConnectivityManager)mApplicationService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm.getActiveNetworkInfo() ==null)
        {
        	return false;
        }
        
        if(mRateAlways)
        {
        	return true;
        }
        
        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // The first check only records the timestamp and returns false, so no prompt appears on
        // the first launch unless mRateAlways is set.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
            return false;
        }
        
        
         
        // Wait at least n days before opening
        if (System.currentTimeMillis() < (date_firstLaunch + (mDaysUntilPrompt * 24 * 60 * 60 * 1000))) {
            // With mDaysUntilPrompt 3 the wait is 3*24*60*60*1000 = 259,200,000 ms after the first
            // launch; the remind check below uses the same arithmetic.
            return false;
        }
        
        // Wait at least n launches before opening
        if (launch_count < mLaunchesUntilPrompt) 
        {
            return false; 
        }
        // Once the rate button was pressed, the user is not asked again unless mRateAlways is on.
        if(prefs.getBoolean("already_rated_this_app", false) == true)
        {
        	return false;
        }
        
        Long date_remaind_me_date = prefs.getLong("remaind_me_date", 0);
        
        if(date_remaind_me_date == 0)
        {
        	return true;
        }
        
        // Wait at least mDaysBeforeReminding days after telling remind me later
        if (System.currentTimeMillis() < (date_remaind_me_date + (mDaysBeforeReminding * 24 * 60 * 60 * 1000))) {
            return false;
        }
       
        return true;
    }
    
    public static void showRateDialog(final Context mContext, final AppLauncherService appLauncherService) {
    	// A null package name, possible after setParams(null, ...), means no dialog is built at
    	// all.
    	if(mAppPackageName == null)
    	{
    		return;
    	}

        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle("Rate " + mAppTitle);
 
        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        
        TextView tv = new TextView(mContext);
        tv.setText("If you enjoy using " + mAppTitle + ", please take a moment to rate it. Thanks for your support!");
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);
        
        Button b1 = new Button(mContext);
        b1.setText("Rate " + mAppTitle);
        b1.setOnClickListener(new View.OnClickListener() {        
            public void onClick(View v) {
            	
            	 // The rated flag is saved before any store page opens, so prompting stops even if
            	 // no page opens.
            	 SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
                 SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("already_rated_this_app", true);
					editor.commit();
				}
				// Only the values "google" and "amazon" open a store page and log an event; any
				// other value, or none, just closes the dialog.
				String store = mConfigurationService.get("store");
				if (store != null) {
					ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
					int sceneIndex = actionUtilsWrapperJni.getSceneIndex();	
					AnalyticsService analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class);
					if (store.equals("google")) {
						appLauncherService.OpenAppImpl(" ", "https://play.google.com/store/apps/details?id=" + mAppPackageName, sceneIndex, false);	
						analyticsService.logEventWithParam(AnalyticsService.FLURRY_EVENT_APP_RATER_GOOGLE, AnalyticsService.FLURRY_PARAM_APP_NAME, mAppPackageName, false);
					}
					if (store.equals("amazon")) {
						appLauncherService.OpenAppImpl(" ", "http://www.amazon.com/gp/mas/dl/android?p=" + mAppPackageName, sceneIndex, false);
						analyticsService.logEventWithParam(AnalyticsService.FLURRY_EVENT_APP_RATER_AMAZON, AnalyticsService.FLURRY_PARAM_APP_NAME, mAppPackageName, false);
					} 
				}
                dialog.dismiss();
            }
        });        
        ll.addView(b1);
        
        Button b2 = new Button(mContext);
        b2.setText("Remind me later");
        b2.setOnClickListener(new View.OnClickListener() {
            // Only closes the dialog; the remind date was already stamped when the prompt was
            // triggered.
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });
        ll.addView(b2);
        
        dialog.setContentView(ll);
        dialog.show();  
        
    }
}
