// Stand-in for the MoPub SDK (ad service): a banner view. There is no ad server here, so each
// load is logged and reported as failed; the other events never happen.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Banner view whose loadAd only logs the ad unit and posts a failure to the failed listener,
 * unlike MoPub, which requests an ad from its server.
 */
public class MoPubView extends FrameLayout {
	public interface OnAdLoadedListener { void OnAdLoaded(MoPubView view); }

	public interface OnAdFailedListener { void OnAdFailed(MoPubView view); }

	public interface OnAdWillLoadListener { void OnAdWillLoad(MoPubView view, String url); }

	public interface OnAdPresentedOverlayListener { void OnAdPresentedOverlay(MoPubView view); }

	public interface OnAdClosedListener { void OnAdClosed(MoPubView view); }

	private String adUnitId;
	private OnAdFailedListener onAdFailedListener;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd() {
		Log.i("MoPubView", "loadAd " + adUnitId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (onAdFailedListener != null) onAdFailedListener.OnAdFailed(MoPubView.this);
			}
		});
	}

	public void setOnAdFailedListener(OnAdFailedListener listener) {
		onAdFailedListener = listener;
	}

	/**
	 * The listener is dropped, unlike MoPub, which calls it when a banner loads. The other setters
	 * below drop theirs too.
	 */
	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
	}

	public void setOnAdWillLoadListener(OnAdWillLoadListener listener) {
	}

	public void setOnAdPresentedOverlayListener(OnAdPresentedOverlayListener listener) {
	}

	public void setOnAdClosedListener(OnAdClosedListener listener) {
	}
}
