/*
 * Takes a photo with the device camera app and stores a reduced landscape JPEG for the native
 * side. onCreate starts the capture intent, which writes raw.jpg in the app's external files
 * directory. onActivityResult decodes that file downsampled, rotates portrait shots, saves
 * camera.jpg and notifies the native code, then finishes in every case.
 */
package com.privotec.mpandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.privotec.mobile.services.ActionUtilsWrapperJni;

import java.io.File;
import java.io.FileOutputStream;

public class CameraActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The request code is not checked in onActivityResult, since this is the only request
		// made.
		startActivityForResult(createIntent(), 0);
	}

	/**
	 * The intent whose result leaves the picture in raw.jpg.
	 */
	protected Intent createIntent() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalFilesDir(null), "raw.jpg")));
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == RESULT_OK) {
			String rawFileString = getExternalFilesDir(null) + "/raw.jpg";
		    BitmapFactory.Options opt = new BitmapFactory.Options();
		    opt.inJustDecodeBounds = true;
		    // With inJustDecodeBounds set, this call only fills outWidth and outHeight and
		    // allocates no pixels.
		    BitmapFactory.decodeFile(rawFileString, opt);
		    opt.inSampleSize = 1;
		    
		    // downsample images larger than 1024x768
		    if( opt.outHeight > 768 || opt.outWidth > 1024 )
		    {
		        int heightRatio = Math.round( opt.outHeight / 768.0F );
		        int widthRatio = Math.round( opt.outWidth / 1024.0F );
		        // The larger ratio wins. A 2448x3264 portrait shot gives round(4.25)=4 and
		        // round(2.39)=2, so inSampleSize is 4. The decoder uses a power of two for the
		        // final scale.
		        opt.inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;

		    }
		    opt.inJustDecodeBounds = false;
		    opt.inPreferredConfig = Bitmap.Config.RGB_565;
		       
		    Bitmap bitmap = BitmapFactory.decodeFile(rawFileString, opt);
		    Bitmap bitmapFinal = bitmap;
		    // After the second decode, outWidth and outHeight describe the sampled bitmap, so the
		    // crop below covers the whole image.
		    if(opt.outHeight > opt.outWidth) {
		        // rotate by 90 degrees
		        Matrix matrix = new Matrix();
		        matrix.postRotate(90);
		        bitmapFinal = Bitmap.createBitmap(bitmap, 0, 0, opt.outWidth, opt.outHeight, matrix, true);
		    }
		    
			File file = new File(getExternalFilesDir(null), "camera.jpg");
			
			// Any earlier camera.jpg is removed before the new one is written.
			if (file.exists ()) file.delete (); 
			try {
		           FileOutputStream out = new FileOutputStream(file);
		           try {
		               bitmapFinal.compress(Bitmap.CompressFormat.JPEG, 80, out);
		               out.flush();
		           } finally {
		               out.close();
		           }
		           
		           ActionUtilsWrapperJni actionUtils = new ActionUtilsWrapperJni();
		           // The native side is notified only after camera.jpg is written and closed; any
		           // exception skips the notification.
		           actionUtils.notifyCameraTookPicture();
			} catch (Exception e) {
		           e.printStackTrace();
		    }		
		}
	
		// Also runs for a cancelled capture, so the activity never stays open.
		finish();
	}
}
