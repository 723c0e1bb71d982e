/*
 * Shows the app's own ads as a clickable image button along the bottom of a RelativeLayout,
 * rotating through the images on a background thread. The full constructor reads adDisplayTime and
 * JSON arrays of image names and URLs from configuration. It starts the thread only when both
 * arrays parse and have the same length. The thread posts code 3 to the main-thread handler every
 * adDisplayTime seconds and code 11 once it stops. createButton swaps in the next image found
 * locally and links its click to the URL at the same index.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.inject.Singleton;
import com.privotec.mobile.services.di.DI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;

@Singleton
public class AdGeneratorService implements Runnable {

    /**
     * Static, like the handler, activity and loop flag, so every instance and the loop thread
     * share the values set by the most recent full constructor.
     */
    private static RelativeLayout mRelativeView;
    private RepositoryService mRepositoryService = null;
    protected ConfigurationService mConfigurationService = null;
    private static Handler mMainThreadHandler = null;
    protected static Activity mActivity;
    private AppLauncherService mAppLauncherService = null;
    private Button mButton = null;
    private List<String> mOwnAdImages = null;
    private List<String> mOwnAdURLs = null;
    private int mAdDisplayTime = 20;
    /**
     * createButton advances this once per image it tries, so (mCount - 1) modulo the list size is
     * the index of the image tried last.
     */
    private int mCount = 0;
    private static Boolean mShowBannerAds = false;
	private AppLauncherService appLauncherService;
    private AnalyticsService analyticsService;

	public AdGeneratorService() {
	}
	
	public AdGeneratorService (Activity activity, RelativeLayout relative_view, RepositoryService repositoryService, ConfigurationService configurationService, AppLauncherService appLauncherService, Handler handler)
    {
        mMainThreadHandler = handler;
        mRelativeView = relative_view;
        mActivity = activity;
        mRepositoryService = repositoryService;
        mConfigurationService = configurationService;
        mAppLauncherService = appLauncherService;
        analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class);
        // Set before the config checks, so it stays true even when an early return below keeps the
        // thread from starting.
        mShowBannerAds = true;
        
        String adDisplayTime = mConfigurationService.get ("adDisplayTime");
        if(adDisplayTime != null)
        {
        	// A non-numeric value makes parseInt throw NumberFormatException out of the
        	// constructor.
        	mAdDisplayTime = Integer.parseInt(adDisplayTime);
        }

        // Load the images and URL's
		String sOwnAdImages = mConfigurationService.get ("ownAdImages");
		mOwnAdImages = jsonArrayStringToListArray(sOwnAdImages);
		if(mOwnAdImages == null || mOwnAdImages.size() == 0)
		{
			if (Cocos2dxActivity.LOG_ENABLE)
				System.out.println("No own ad images found in config file.");
			return;
		}
		String sOwnAdURLs = mConfigurationService.get ("ownAdURLs");
		mOwnAdURLs = jsonArrayStringToListArray(sOwnAdURLs);
		// Images and URLs are paired by index, so a size mismatch returns before the thread is
		// started.
		if(mOwnAdURLs == null || mOwnAdImages.size() != mOwnAdURLs.size())
		{
			if (Cocos2dxActivity.LOG_ENABLE)
				System.out.println("The numbers of own ad images and URLs must match.");
			return;
		}

        // Start the thread
	    Thread t = new Thread(this);
        t.start();
    }

	/**
	 * Returns null for null or empty input and for text that is not a JSON array; otherwise it
	 * returns one string per element, in array order.
	 */
	private List<String> jsonArrayStringToListArray(String jsonArrayString)
	{
		List<String> list = null;
		if(jsonArrayString != null && jsonArrayString.length() != 0)
		{
			list = new ArrayList<String>();
			try
			{
				JSONArray jsonArray = new JSONArray(jsonArrayString);
				for (int i=0; i < jsonArray.length(); i++)
					list.add (jsonArray.getString(i));
			}
			catch (JSONException e)
			{
				list = null;
			}
		}

		return list;
	}
	
	/**
	 * Same null rules as the list parser, but duplicates collapse and element order is not kept.
	 */
	public static Set<String> jsonArrayStringToSetArray(String jsonArrayString)
	{
		Set<String> set = null;
		if(jsonArrayString != null && jsonArrayString.length() != 0)
		{
			set = new HashSet<String>();
			try
			{
				JSONArray jsonArray = new JSONArray(jsonArrayString);
				for (int i=0; i < jsonArray.length(); i++)
					set.add (jsonArray.getString(i));
			} 
			catch (JSONException e)
			{
				set = null;
			}
		}

		return set;
	}

    /**
     * Uses the largest standard size narrower than 70% of the screen width in dp, centred by half
     * the spare width of the larger screen dimension. Example: 800x480 px at density 1.0 gives 560
     * dp, too narrow for 728 but enough for 468, so the ad is 468x60 px with leftMargin (800 -
     * 468) / 2 = 166.
     */
    protected RelativeLayout.LayoutParams getAdLayoutParams(DisplayMetrics metrics)
    {
        // Ads size depending on available space
        // Leaderboard Ad size: 728x90
        // Banner Ad size: 468x60
        // Normal ad size: 320x50
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if(728.0F < metrics.widthPixels/metrics.density*0.7F)
        {
            rlParams.width = (int)(728.0F*metrics.density);
            rlParams.height = (int)(90.0F*metrics.density);

            // center the ad
            int maxPixels = (metrics.widthPixels > metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;
            rlParams.leftMargin = (maxPixels-(int)(728.0F*metrics.density))/2;
        }
        else if(468.0F < metrics.widthPixels/metrics.density*0.7F)
        {
            rlParams.width = (int)(468.0F*metrics.density);
            rlParams.height = (int)(60.0F*metrics.density);

            // center the ad
            int maxPixels = (metrics.widthPixels > metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;
            rlParams.leftMargin = (maxPixels-(int)(468.0F*metrics.density))/2;
        }
        else
        {
            rlParams.width = (int)(320.0F*metrics.density);
            rlParams.height = (int)(50.0F*metrics.density);

            // center the ad
            int maxPixels = (metrics.widthPixels > metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;
            rlParams.leftMargin = (maxPixels-(int)(320.0F*metrics.density))/2;
        }

        return rlParams;
    }

    /**
     * Needs the non-empty lists from the full constructor. Starting from index mCount modulo the
     * list size, it tries at most one full pass and keeps the first image that lookForFile
     * resolves. Example with three images and mCount 4: index 1 is missing, index 2 is found,
     * mCount ends at 6, and a click uses URL (6 - 1) % 3 = 2.
     */
    public void createButton(DisplayMetrics metrics)
    {
        // remove the old button
        if(mButton != null)
            mRelativeView.removeView(mButton);

        mButton = new Button(mActivity);

        // Look for an image that exists in assets. Images that don't exist will be ignored.
        int i = 0;
        Boolean bContinue = true;
        String file = null;
        while (i < mOwnAdImages.size() && bContinue)
        {
            file = mRepositoryService.lookForFile (mOwnAdImages.get(mCount%mOwnAdImages.size()));
            if(file != null)
                bContinue = false;
            i++;
            mCount++;
        }
		// Clearing the flag ends run after its current sleep; the old button is already gone and
		// the new one is never added.
		if (file == null) {
			if (Cocos2dxActivity.LOG_ENABLE)
				System.out.println("No own ad images found in assets.");
			mShowBannerAds = false;
			return;
		}

        // set the background
        @SuppressWarnings("deprecation")
        Drawable ownAd = Drawable.createFromPath (file);
        if(ownAd != null)
            mButton.setBackgroundDrawable(ownAd);

        RelativeLayout.LayoutParams rlParams = getAdLayoutParams(metrics);

        mButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (null != mAppLauncherService) {
					// mCount is read at click time, and the constructor's equal-size check keeps
					// this index valid for the URL list.
					String appUrl = mOwnAdURLs.get((mCount - 1)
							% mOwnAdURLs.size());
					final ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
					// The scene index from native code goes to the launcher and is logged as the
					// page number.
					int sceneIndex = actionUtilsWrapperJni.getSceneIndex();
					String sceneIndexStr = Integer.toString(sceneIndex);
					mAppLauncherService.OpenAppImpl("", appUrl, sceneIndex, false);
					
					analyticsService.logEventWithParam2(AnalyticsService.FLURRY_EVENT_OWN_ADS_BUTTON_CLICKED, 
							AnalyticsService.FLURRY_PARAM_AD_IMAGE_NAME, appUrl, 
							AnalyticsService.FLURRY_PARAM_PAGE_NUMBER, sceneIndexStr, false);
				}
            }
        });

        // show the button
        mRelativeView.addView(mButton, rlParams);
    }

    public void removeButton()
    {
        if(mButton != null)
            mRelativeView.removeView(mButton);
    }

    /**
     * The base class has no banner view; AdMobAdGeneratorService overrides this.
     */
    public ViewGroup requestBannerAds(RelativeLayout mAdContainerLayout)
    {
        return null;
    };

    public void removeBannerAds()
    {
        mShowBannerAds = false;
        removeButton();
    }

    @Override
    public void run() {
        // Posts code 3 before sleeping, so the first message goes out at once. An interrupt is
        // printed and the loop continues; only clearing mShowBannerAds ends it.
        while (mShowBannerAds) {
            try {
                // send a message to go to the next ad
                Message message = new Message();
                message.what = 3;
                mMainThreadHandler.sendMessage(message);

                Thread.sleep(mAdDisplayTime * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // notify the main thread that the ad loop has ended
        Message message = new Message();
        message.what = 11;
        mMainThreadHandler.sendMessage(message);
    }
}
