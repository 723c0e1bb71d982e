/*
 * Tests the mail, screenshot, camera and gallery paths. Each test starts MainActivity and calls a
 * service. It then takes the intent Robolectric recorded instead of launching it, builds the next
 * activity from that intent by hand, and feeds it results. Images are checked by decoding only
 * their bounds. The engine notification is checked in the GameShadows call log.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.privotec.mpandroid.CameraActivity;
import com.privotec.mpandroid.GalleryActivity;
import com.privotec.mpandroid.MainActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

public class MediaTest extends AppTestBase {

	@Test
	public void mailCarriesSubjectBodyAndScreenshot() throws Exception {
		// External storage is reported as mounted, so the screenshot can be written there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final ShadowActivity activity = shadowOf(startMain().get());
		get(EmailComposerService.class).sendMail("reader@example.com", "My page", "<b>Puss</b> in Boots", true, 0, 0, 50, 100);
		// The chooser appears only after posted work has run, so waitFor keeps running the looper
		// until it does.
		waitFor(() -> activity.peekNextStartedActivity() != null);

		Intent chooser = activity.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "reader@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("My page", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Puss in Boots", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		File screenshot = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("image/jpeg", bounds(screenshot).outMimeType);
		Bitmap shot = BitmapFactory.decodeFile(screenshot.getPath());
		assertEquals(get(ApplicationService.class).getContext().getResources().getDisplayMetrics().widthPixels / 2, shot.getWidth());
		assertTrue(Color.red(shot.getPixel(0, 0)) < 0x80);
	}

	@Test
	public void screenshotsGoToPicturesAndHtmlComesFromAssets() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		startMain();
		EmailComposerService mail = get(EmailComposerService.class);
		final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		mail.saveToPhotoGallery(0, 0, 100, 100);
		// Waits for exactly one non-empty file, since the file may be listed before it is fully
		// written.
		waitFor(() -> pictures.list() != null && pictures.list().length == 1 && pictures.listFiles()[0].length() > 0);
		assertEquals("image/jpeg", bounds(pictures.listFiles()[0]).outMimeType);

		// A present asset returns its text, and a missing one returns null rather than throwing.
		assertTrue(mail.getHTMLContents("config.json").contains("\"store\""));
		assertNull(mail.getHTMLContents("missing.html"));
	}

	@Test
	public void cameraPictureBecomesADownsampledLandscapeJpeg() throws Exception {
		MainActivity main = startMain().get();
		get(CameraService.class).takePicture();
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

		// The test acts as the camera app. It writes an 800x1200 portrait image to the file named
		// by EXTRA_OUTPUT before returning RESULT_OK.
		image(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 800, 1200, 0xFF3366CC);
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		// The expected 600x400 is the 800x1200 input turned to landscape (1200x800) at half size.
		assertLandscapePicture(camera);
	}

	@Test
	public void pickedImageBecomesTheSamePictureAndCancelLeavesNone() throws Exception {
		MainActivity main = startMain().get();
		CameraService cameraService = get(CameraService.class);
		cameraService.pickFromGallery();
		Intent start = shadowOf(main).getNextStartedActivity();
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, start).setup().get();
		Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		File picked = image(new File(main.getCacheDir(), "picked.png"), 800, 1200, 0xFF3366CC);
		// The result carries the picked image's file URI as its data, as a gallery app returns it.
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertLandscapePicture(gallery);

		// The first run's output is deleted and the call log cleared, so the cancel case shows it
		// writes no picture and notifies nothing.
		new File(gallery.getExternalFilesDir(null), "camera.jpg").delete();
		GameShadows.calls.clear();
		// A fresh activity built from the same start intent, so it issues its own pick request.
		GalleryActivity canceled = Robolectric.buildActivity(GalleryActivity.class, start).setup().get();
		shadowOf(canceled).receiveResult(shadowOf(canceled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(canceled.isFinishing());
		assertFalse(new File(canceled.getExternalFilesDir(null), "camera.jpg").exists());
		assertTrue(GameShadows.calls.isEmpty());
	}

	/**
	 * Both activities must leave camera.jpg in their external files folder at 600x400, finish, and
	 * notify the game.
	 */
	private static void assertLandscapePicture(Activity activity) {
		BitmapFactory.Options jpeg = bounds(new File(activity.getExternalFilesDir(null), "camera.jpg"));
		assertEquals("image/jpeg", jpeg.outMimeType);
		assertEquals(600, jpeg.outWidth);
		assertEquals(400, jpeg.outHeight);
		assertTrue(activity.isFinishing());
		assertTrue(GameShadows.calls.contains("notifyCameraTookPicture"));
	}

	private static BitmapFactory.Options bounds(File file) {
		assertNotNull(file);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read. decodeFile returns no bitmap but fills outWidth, outHeight and
		// outMimeType, so no pixel memory is used.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		return options;
	}
}
