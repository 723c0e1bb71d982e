/*
 * Launches the camera or gallery screen as a new activity from the stored main activity;
 * setMainActivity must run first because both methods build their intent from it.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.content.Intent;

import com.google.inject.Singleton;
import com.privotec.mpandroid.CameraActivity;
import com.privotec.mpandroid.GalleryActivity;

import java.io.IOException;

@Singleton
public class CameraService
{
	private Activity mMainActivity;

	public void setMainActivity (Activity activity)
	{
		mMainActivity = activity;
	}

	public void takePicture() throws IOException
    {

		Intent cameraIntent = new Intent(mMainActivity, CameraActivity.class);
		mMainActivity.startActivity(cameraIntent);
    }

	public void pickFromGallery() throws IOException
    {
		Intent cameraIntent = new Intent(mMainActivity, GalleryActivity.class);
		mMainActivity.startActivity(cameraIntent);
	}

}
