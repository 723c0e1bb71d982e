/*
 * Reads text assets and writes screenshots as JPEGs to the public Pictures directory. It can also
 * open a chooser to send HTML mail with a screenshot attached when one is written. setMainActivity
 * and setScreenShotInterface must be called first, since asset access, UI calls and capture go
 * through those fields. saveToPhotoGallery and sendMail each start a background thread and return
 * at once. The thread checks storage, deletes any earlier file of the target name and calls
 * takeScreenShot, which falls back to a solid magenta bitmap and then asks the media scanner to
 * index the file.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.view.Display;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class EmailComposerService {

	private Activity mainActivity;
	private TakeScreenShotInterface screenShotInterface;
	
	@Inject ApplicationService applicationService;
	
	public void setMainActivity(Activity mainActivity_in) {
		mainActivity = mainActivity_in;
	}
	
	public void setScreenShotInterface(TakeScreenShotInterface ssInterface_in) {
		screenShotInterface = ssInterface_in;
	}
	
	/**
	 * Returns the asset's text, or null if it cannot be opened or read. The name is relative to
	 * the assets root.
	 */
	public String getHTMLContents(String filename) {
		AssetManager mngr = mainActivity.getAssets();
		
		try {
			InputStream is = mngr.open(filename);
			return ReadTextFile(is);
		} catch (IOException e) {
			if (Cocos2dxActivity.LOG_ENABLE) System.out.println("Could not read File!!");
			if (Cocos2dxActivity.LOG_ENABLE) e.printStackTrace();
		} catch (Exception e){
			if (Cocos2dxActivity.LOG_ENABLE) System.out.println("Something's wrong in reading file");
			if (Cocos2dxActivity.LOG_ENABLE) e.printStackTrace();
		}
		return null;

	}
	
	/**
	 * Copies the stream in 1024-byte chunks and closes it. The bytes are decoded with the platform
	 * default charset. On an IOException, whatever was read so far is returned, possibly an empty
	 * string.
	 */
	public String ReadTextFile(InputStream is)
	{
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
       
		try {
			int count;
			while ((count = is.read(buffer)) != -1) {
				bo.write(buffer, 0, count);
			}
	        bo.close();
	        is.close();			
		} catch (IOException e) {
			if (Cocos2dxActivity.LOG_ENABLE) System.out.println("Something's wrong in reading the file");
			if (Cocos2dxActivity.LOG_ENABLE) e.printStackTrace();
		}	
        
        return bo.toString();
	}
	
	/**
	 * The origin and size go to takeScreenShot unchanged. The method returns before the file is
	 * written.
	 */
	public void saveToPhotoGallery(final float originX, final float originY, final float width, final float height)
	{
		File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		final Date dateNow = new Date();
        // "HH" is a 24-hour clock, so morning and evening shots get their own names. An existing
        // file of the same name is deleted before writing.
        SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyyMMdd-HHmmss");
        StringBuilder nowYYYYMMDD = new StringBuilder( dateformatYYYYMMDD.format( dateNow ) );
        final File screenShotFile = new File(pictureDir, nowYYYYMMDD + ".jpg");
        
		new Thread() {
			@Override
			public void run()
			{
				if (checkExternalMedia())
		        {
		            screenShotFile.delete();
		            boolean screenShotCreated = takeScreenShot(screenShotFile.getAbsolutePath(), originX, originY, width, height);
		            if (!screenShotCreated)
		            {
		                if (Cocos2dxActivity.LOG_ENABLE) System.out.println("Screenshot wasn't created.");
		            }
		            
		        }
			}
			
		
	      }.start();	
        
	}

	
	 /**
	  * The body is converted from HTML with Html.fromHtml. The screenshot always uses the same
	  * file name, so each call overwrites the previous attachment.
	  */
	 public void sendMail(final String mailTo, final String mailSubject, final String mailBody, boolean isImageAttached, final float originX, final float originY, final float width, final float height)
     {
         File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
         final File screenShotFile = new File(pictureDir, "PrivoTecScreenShot.jpg");
         
		 // Capture and file writing run on this thread, while startActivity is posted back to the
		 // UI thread through runOnUiThread.
		 new Thread() {
			   @Override
			   public void run()
			   {
		         final Intent i = new Intent(Intent.ACTION_SEND);
		 
		         i.setType("text/html");
		         i.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo });
		         
		         i.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
		         i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailBody));
		         if (checkExternalMedia())
		         {
		             screenShotFile.delete();
		             boolean screenShotCreated = takeScreenShot(screenShotFile.getAbsolutePath(), originX, originY, width, height);
		             if (screenShotCreated)
		             {
		                 if (screenShotFile.exists())
		                 {
		                     Uri screenShotUri = Uri.fromFile(screenShotFile);
		                     i.putExtra(Intent.EXTRA_STREAM, screenShotUri);
		                 }
		                 else
		                 {
		                     if (Cocos2dxActivity.LOG_ENABLE) System.out.println("Screenshot wasn't created.");
		                 }
		             }
		         }
		 
		         try
		         {
		             mainActivity.runOnUiThread(new Runnable() {
		                 public void run()
		                 {
		                     mainActivity.startActivity(Intent.createChooser(i, "Send mail..."));
		                 }
		             });

		         }
		         catch (ActivityNotFoundException ex)
		         {
		             if (Cocos2dxActivity.LOG_ENABLE) System.out.println("There are no email clients installed.");
		         }
			   }
			
		  }.start();

     }
	
	 /**
	  * Only MEDIA_MOUNTED counts as available, so read-only or unmounted storage returns false and
	  * no screenshot is taken.
	  */
	 public boolean checkExternalMedia(){
		    boolean mExternalStorageAvailable = false;
		    String state = Environment.getExternalStorageState();

		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		        // Can read and write the media
		        mExternalStorageAvailable = true;
		    } else {
		        // Can't write the media
		        mExternalStorageAvailable = false;
		    }

		    return mExternalStorageAvailable;


		}
	 
	 /**
	  * Uses the "PST" zone and a 12-hour "hh" clock with no AM/PM marker. Morning and evening
	  * times therefore format alike: 9:05 in either half of the day ends in "_09:05".
	  */
	 public String getDateTime()
	 {
         DateFormat df = new SimpleDateFormat("MM-dd-yyyy_hh:mm");
         df.setTimeZone(TimeZone.getTimeZone("PST"));
    	 Date d = new Date();
    	 String s = df.format(d);
    	
    	return s;
	 }
	 
	 /**
	  * For the fallback bitmap, width and height are percentages of the display. On a
	  * 1080-pixel-wide display, width 33.3 gives ceil(359.64) = 360 pixels. Any exception while
	  * writing makes the result false.
	  */
	 public boolean takeScreenShot(String filename, float originX, float originY, float width, float height)
	 {
		 Bitmap bitmap = screenShotInterface.takeScreenShot(originX, originY, width, height);
		 
         if (bitmap == null)
         {
             Display display = mainActivity.getWindowManager().getDefaultDisplay();
             int screenshotWidth = (int) Math.ceil(display.getWidth() * width / 100.0);
             int screenshotHeight = (int) Math.ceil(display.getHeight() * height / 100.0);

             // dummy bitmap screenshot
             Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
             bitmap = Bitmap.createBitmap(screenshotWidth, screenshotHeight, conf); // this creates a MUTABLE bitmap
             bitmap.eraseColor(Color.MAGENTA);
         }
		
		 boolean result = true;
		 
         try
         {
             File screenShotFile = new File(filename);
             // mkdirs creates the Pictures directory if it does not exist yet.
             screenShotFile.getParentFile().mkdirs();
             OutputStream fout = new FileOutputStream(screenShotFile);
             try {
                 // Saves as JPEG at quality 80. Closing in finally releases the file even if
                 // compress or flush throws.
                 bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);

                 fout.flush();
             } finally {
                 fout.close();
             }
             // Scanning makes the new file visible to gallery apps; the callback only logs the
             // path and URI.
             MediaScannerConnection.scanFile(applicationService.getContext(),new String[] { screenShotFile.toString() }, null,
                     new MediaScannerConnection.OnScanCompletedListener() {
                          public void onScanCompleted(String path, Uri uri) {
                              if (Cocos2dxActivity.LOG_ENABLE) System.out.println("ExternalStorageScanned " + path + ":");
                              if (Cocos2dxActivity.LOG_ENABLE) System.out.println("ExternalStorage-> uri=" + uri);
                        }
                     });
         }
         catch (Exception e)
         {
             e.printStackTrace();
             result = false;
         }
         return result;
	 }
	 
}
