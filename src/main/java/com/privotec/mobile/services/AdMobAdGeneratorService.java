/*
 * Replaces the own-ad button with a single AdMob AdView whose size is chosen from the screen width
 * at construction. The view's enabled flag marks whether it is currently requested.
 * requestBannerAds loads and adds the view only while it is disabled, and removeBannerAds stops
 * it, detaches it and disables it again. Load results arrive through the AdListener callbacks,
 * which record success or failure in Cocos2dxActivity.mFailedToGetAd and post code 13 to
 * Cocos2dxActivity.mHandler.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdMobAdGeneratorService extends AdGeneratorService implements AdListener {

	private AdView mAdView;
	
	/**
	 * Implicitly calls the base no-arg constructor, so no rotation thread starts and the base's
	 * static view and handler fields are left untouched.
	 */
	public AdMobAdGeneratorService(ConfigurationService configurationService, Activity ac, String adKey) {
		mConfigurationService = configurationService;  
		
		initAds(ac, adKey);
	}
	
	/**
	 * Uses the same thresholds as getAdLayoutParams, on 70% of the screen width in dp: over 728
	 * gives a leaderboard, over 468 an IAB banner, and anything else the standard banner.
	 */
	private void initAds(Activity ac, String adKey) {
	    // Find the layout and requestAd based on the screen size and resolution
        DisplayMetrics metrics = new DisplayMetrics();
        ac.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // create the Ad depending based on screen size
        if(728.0F < metrics.widthPixels/metrics.density*0.7F)
            mAdView = new AdView(ac, AdSize.IAB_LEADERBOARD, adKey);
        else if(468.0F < metrics.widthPixels/metrics.density*0.7F)
            mAdView = new AdView(ac, AdSize.IAB_BANNER, adKey);
        else
            mAdView = new AdView(ac, AdSize.BANNER, adKey);
        // Starting disabled lets the first requestBannerAds pass its isEnabled check and load.
        mAdView.setEnabled(false);
        mAdView.setAdListener(this);
	}
	
	/**
	 * Empty overrides keep the base rotation button from ever being created or removed for this
	 * subclass.
	 */
	@Override
	public void createButton(DisplayMetrics metrics) {
	}

	@Override
	public void removeButton() {
	}
	
	@Override
	public void removeBannerAds()
	{
		// Stops loading, disables the view and takes it out of its container, so a later
		// requestBannerAds will add and load it again.
		if(mAdView != null && mAdView.isEnabled() == true)
		{
			mAdView.stopLoading();
	        mAdView.setEnabled(false);
	        if(mAdView.getParent() != null)
	        	((ViewGroup)mAdView.getParent()).removeView(mAdView);
		}
	}

    /**
     * While the view is enabled, repeated calls only return it, without reloading or re-adding it.
     * The testDevice config value is read as a JSON array of device ids.
     */
    public ViewGroup requestBannerAds(RelativeLayout mAdContainerLayout)
    {
		if(mAdView.isEnabled() == false)
		{
	        mAdView.setEnabled(true);
	        AdRequest lAdRequest = new AdRequest();
	        
	        String testDevice = mConfigurationService.get ("testDevice");
	        if(testDevice != null)
	        	lAdRequest.setTestDevices(AdGeneratorService.jsonArrayStringToSetArray(testDevice));
	        mAdView.loadAd(lAdRequest);

	        // setup layout params
	        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

	        // add the ads to the relative layout
	        mAdContainerLayout.addView(mAdView, lp);
		}

        return mAdView;
    }

    @Override
    public void onReceiveAd(Ad ad) {
	    if (Cocos2dxActivity.LOG_ENABLE)
			System.out.println("ADS(MainActivity::onReceiveAd)");
	    // The flag is set before posting, so the handler of code 13 can tell success from failure;
	    // both callbacks post the same code.
	    Cocos2dxActivity.mFailedToGetAd = false;
	    Message message = new Message();
	    message.what = 13;
	    Cocos2dxActivity.mHandler.sendMessage(message);
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	    if (Cocos2dxActivity.LOG_ENABLE)
			System.out.println("ADS(MainActivity::onFailedToReceiveAd: "+
				    errorCode.toString()+")");
	    Cocos2dxActivity.mFailedToGetAd = true;
	    Message message = new Message();
	    message.what = 13;
	    Cocos2dxActivity.mHandler.sendMessage(message);
	}
	
	@Override
	public void onPresentScreen(Ad ad) {
		if (Cocos2dxActivity.LOG_ENABLE)
			System.out.println("ADS(MainActivity::onPresentScreen)");
	}
	
	@Override
	public void onDismissScreen(Ad ad) {
		if (Cocos2dxActivity.LOG_ENABLE)
			System.out.println("ADS(MainActivity::onDismissScreen)");
	}	
	
	@Override
	public void onLeaveApplication(Ad ad) {
		if (Cocos2dxActivity.LOG_ENABLE)
			System.out.println("ADS(MainActivity::onLeaveApplication)");
	}
}
