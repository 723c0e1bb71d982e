/*
 * Base class for the Robolectric tests in this package. It starts MainActivity, drains the main
 * looper, and reaches services through DI's root injector. After each test, resetStatics puts
 * static state back. Tests that need S3 call startS3 first, then write files under the returned
 * folder. Work that background threads post is awaited with waitFor, which polls a condition while
 * idling the looper. Static fields are read and written by reflection through staticField.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.services.di.DI;
import com.privotec.mpandroid.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import s3.S3StandInServer;

/**
 * Starts the app as Robolectric does and resets the static state that the services keep, since
 * all tests share one sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GameShadows.S3Wrapper.class, GameShadows.ActionUtils.class })
public abstract class AppTestBase {

	/** The app's product list: the first item is the full version, the second removes the ads. */
	protected static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n"
			+ "\t<key>Non-Consumables</key>\n\t<array>\n\t\t<string>com.privotec.pussinboots.fullversion_id</string>\n"
			+ "\t\t<string>com.privotec.pussinboots.removeads_id</string>\n\t</array>\n</dict>\n</plist>\n";

	// Set only by startS3. It stays null in tests that never start the server, which is why
	// resetStatics checks it before stopping.
	protected S3StandInServer s3;

	/** Starts the S3 stand-in on a folder of buckets and points the app's config at it. */
	protected File startS3() throws Exception {
		File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "s3");
		// The endpoint is read back from the server rather than built from the port argument, so
		// the config points wherever the server actually listens.
		s3 = new S3StandInServer(root, 0);
		get(ConfigurationService.class).jObj.put("s3Endpoint", s3.getEndpoint());
		// Root plus the configured bucket name, so files written under it become objects of the
		// bucket the app uses. The bucket name itself depends on the store key, as
		// ConfigurationServiceTest shows.
		return new File(root, get(ConfigurationService.class).getS3BucketName());
	}

	// Writes straight into the current config service's JSON object, the same object the tests
	// read through get.
	protected static void setConfig(String key, String value) throws Exception {
		get(ConfigurationService.class).jObj.put(key, value);
	}

	protected static File write(File file, String text) throws Exception {
		// FileUtils creates any missing parent folders, so nested keys such as
		// levels/forest/level.xml can be written directly.
		FileUtils.writeStringToFile(file, text);
		return file;
	}

	/** A solid image file of that size and colour. */
	protected static File image(File file, int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// FileOutputStream does not create folders the way FileUtils does in write, so the parents
		// are made here.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so every pixel keeps exactly the given colour. The quality value is
		// ignored for PNG.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** MainActivity's ad container, in its frame layout beside the engine view. */
	protected static ViewGroup adContainer(Activity activity) {
		// Walks from content to its first child, the frame layout, and then to that frame's second
		// child. The frame's first child is the engine's GL view, as StartTest checks.
		return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
	}

	// Resolves the type in DI's root injector. resetStatics nulls that injector's static field
	// after each test.
	protected static <T> T get(Class<T> type) {
		return DI.getRootInjector().getInstance(type);
	}

	protected static ActivityController<MainActivity> startMain() {
		// setup drives create, start, resume and makes the activity visible. Window focus is then
		// given, as a device would after resume. The looper is drained so that posted start-up
		// work has run before the test inspects logs or views.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
		idle();
		return controller;
	}

	protected static void idle() {
		// Runs the tasks already queued on the main looper. Tasks that background threads post
		// later need waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work that background threads post. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// A ten-second wall-clock deadline. Each pass sleeps 10 ms so background threads can
		// progress, then idles the looper to run what they posted.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// Checked on every false result, so a condition that never holds fails with "timed
			// out" after about 10 s instead of hanging the test.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}

	protected static boolean logged(String tag, String text) {
		// Matches a substring of any message logged under exactly this tag, across everything
		// logged so far in the test.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) return true;
		}
		return false;
	}

	private static Field staticField(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		// Lets the non-public static fields of app classes be read and written.
		field.setAccessible(true);
		return field;
	}

	protected static Object getStatic(Class<?> type, String name) throws Exception {
		return staticField(type, name).get(null);
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// When null is passed for a field that currently holds a Map, the map is cleared in place
		// instead of replaced. Anything already holding that map then sees it empty. All other
		// cases assign the value.
		Object current = getStatic(type, name);
		if (current instanceof Map && value == null) ((Map<?, ?>) current).clear();
		else staticField(type, name).set(null, value);
	}

	// Runs after every test in every subclass. It stops the S3 server, turns the banner flag off,
	// stops ad threads, drops the injector and restores the other statics.
	@After
	public void resetStatics() throws Exception {
		if (s3 != null) s3.stop();
		setStatic(AdGeneratorService.class, "mShowBannerAds", false);
		// Scans the stack of every live thread. Any thread currently inside AdGeneratorService
		// code is interrupted and given up to 2 s to end.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement element : thread.getStackTrace()) {
				if (element.getClassName().equals(AdGeneratorService.class.getName())) {
					thread.interrupt();
					thread.join(2000);
				}
			}
		}
		setStatic(DI.class, "rootInjector", null);
		// calls is a static list, so without clearing it each test would also see the game calls
		// of earlier tests.
		GameShadows.calls.clear();
		setStatic(MainActivity.class, "mActivityDestroyed", false);
		setStatic(Cocos2dxActivity.class, "mFailedToGetAd", false);
		setStatic(InAppPurchaseServiceBase.class, "mStoreToUserDataBidiMap", null);
		setStatic(InAppPurchaseServiceBase.class, "mStorePricesMap", null);
		setStatic(InAppPurchaseServiceBase.class, "mIsBillingSupported", false);
		// Unlike the neighbouring fields, this one is restored to a string value rather than
		// cleared.
		setStatic(InAppPurchaseServiceBase.class, "mSku", "_full_version");
		setStatic(InAppPurchaseServiceBase.class, "mTestInAppFlag", null);
	}
}
