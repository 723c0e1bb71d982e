/*
 * Manages one MoPub banner view for the Cocos2d-x activity: the constructor builds the view
 * disabled and registers its listeners, requestBannerAds attaches it to a container and starts a
 * load, and removeBannerAds detaches it. The view's enabled flag doubles as the "attached" marker,
 * so a second request or a second removal in a row does nothing. Load success and load failure
 * both set the shared static mFailedToGetAd flag and then post message 13 to the static
 * Cocos2dxActivity handler, so the receiver learns which case happened only from that flag.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubView;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MoPubAdGeneratorService extends AdGeneratorService {
	
	private MoPubView mAdView;
	
	/**
	 * mActivity and mConfigurationService are inherited fields. initAds must run before
	 * addAdsListeners because the listeners are set on the view that initAds creates.
	 */
	public MoPubAdGeneratorService(ConfigurationService c, Activity ac, String adKey){
		
		mActivity = ac;
		
		mConfigurationService = c;		
    	
        initAds(ac, adKey);
        
        addAdsListeners();
        
	}	
	private void initAds(Activity ac, String adKey){
		
		mAdView = new MoPubView(ac);
		
		mAdView.setAdUnitId(adKey);
		
		// Starting disabled makes the first requestBannerAds see !isEnabled, so it attaches the
		// view and loads an ad.
		mAdView.setEnabled(false);

	}

	/**
	 * Clears the enabled flag and takes the view out of its container; a later requestBannerAds
	 * adds it again.
	 */
	public void removeBannerAds(){
		
		if(mAdView!=null){
			if(mAdView.isEnabled()){
				mAdView.setEnabled(false);
				if(mAdView.getParent()!=null){
					((ViewGroup)mAdView.getParent()).removeView(mAdView);
				}
			}
		}
		
	}

	public ViewGroup requestBannerAds(RelativeLayout mAdContainerLayout){
    	
		// An enabled view is taken to be attached already, so it is returned as is and no new ad
		// is loaded.
		if(!mAdView.isEnabled()){
			
			DisplayMetrics metrics = new DisplayMetrics();
			
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
			// Placement comes from the inherited getAdLayoutParams, based on the current display
			// metrics.
			RelativeLayout.LayoutParams rlParams = getAdLayoutParams(metrics);

			mAdContainerLayout.addView(mAdView, rlParams);
			
			mAdView.setEnabled(true);
				
			mAdView.loadAd();
			
		}
		
		return mAdView;
		
	}
	
	public void createButton(DisplayMetrics metrics){}

	public void removeButton(){}
	
	private void addAdsListeners(){

		mAdView.setOnAdLoadedListener(new MoPubView.OnAdLoadedListener() {
			
			@Override
			public void OnAdLoaded(MoPubView mpv) {
				
				if(Cocos2dxActivity.LOG_ENABLE){
					System.out.println("ADS(MainActivity::onAdLoaded)");
				}
				
				// The flag is set before the message is posted, so the handler that reads it sees
				// the result of this load.
				Cocos2dxActivity.mFailedToGetAd = false;
		    	
				Message m = new Message();
				
				// Failure sends the same code 13, so the two cases differ only in mFailedToGetAd.
				m.what = 13;
				
				Cocos2dxActivity.mHandler.sendMessage(m);
			
			}
			
		});

		mAdView.setOnAdFailedListener(new MoPubView.OnAdFailedListener() {
			
			@Override
			public void OnAdFailed(MoPubView mpv) {
				
				if(Cocos2dxActivity.LOG_ENABLE){
					System.out.println("ADS(MainActivity::onAdFailed: moPub)");
				}
		    	
				Cocos2dxActivity.mFailedToGetAd = true;
		    	
				Message m = new Message();
				
				m.what = 13;
				
				Cocos2dxActivity.mHandler.sendMessage(m);
			
			}
			
		});

		mAdView.setOnAdWillLoadListener(new MoPubView.OnAdWillLoadListener() {
			
			@Override
			public void OnAdWillLoad(MoPubView mpv, String url) {
				
				if(Cocos2dxActivity.LOG_ENABLE){
					System.out.println("ADS(MainActivity::onAdWillLoad: "+url+")");
				}
		    				
			}
			
		});

		mAdView.setOnAdPresentedOverlayListener(new MoPubView.OnAdPresentedOverlayListener() {
			
			@Override
			public void OnAdPresentedOverlay(MoPubView mpv) {
				
				if(Cocos2dxActivity.LOG_ENABLE){
					System.out.println("ADS(MainActivity::onAdPresentedOverlay)");
				}
		    				
			}
			
		});		

		mAdView.setOnAdClosedListener(new MoPubView.OnAdClosedListener() {
			
			@Override
			public void OnAdClosed(MoPubView mpv) {
				
				if(Cocos2dxActivity.LOG_ENABLE){
					System.out.println("ADS(MainActivity::onAdClosed)");
				}
		    				
			}
			
		});		
		
	}
	
}
