/*
 * Holds the main activity and the activity class used for playback; both are set through setters,
 * alongside the injected ApplicationService.
 */
package com.privotec.mobile.services;

import android.app.Activity;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class VideoPlayerService {
	
	@Inject
	ApplicationService applicationService;
	
	Activity mainActivity;
	
	Class<? extends Activity> playerActivityClass;

    public void initAndPlay(String pathToMedia) {
	}
    
	public void setMainActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public void setPlayerActivityClass(
			Class<? extends Activity> playerActivityClass) {
		this.playerActivityClass = playerActivityClass;
	}	
	
}
