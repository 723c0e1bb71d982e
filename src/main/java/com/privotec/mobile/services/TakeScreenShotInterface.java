/*
 * Contract for a rendering surface that reports its screen size, exposes its GL10 context and
 * captures a region as a Bitmap.
 */
package com.privotec.mobile.services;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

public interface TakeScreenShotInterface {
	
	int getScreenWidth();
	int getScreenHeight();
	GL10 getGL();
	Bitmap takeScreenShot(float x, float y, float width, float height);
	
}
