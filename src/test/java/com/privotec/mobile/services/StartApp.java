package com.privotec.mobile.services;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the host's part of starting the app (the manifest's application, then MainActivity
 * with window focus), then what is on screen, the stand-ins' log lines and target/screen.png.
 * The device is in landscape, as the manifest asks of a phone.
 */
@Config(qualifiers = "land")
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		View window = startMain().get().getWindow().getDecorView();
		// About half a second of sleeping and idling, so background work can post its results
		// before the dump.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			idle();
		}
		System.out.println("== views on screen");
		print(window, "");
		System.out.println("== stand-ins");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.matches("FlurryAgent|AppsFlyerLib|Parse|AdView|MoPubView|PurchasingManager")) System.out.println(item.tag + ": " + item.msg);
		}
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// Relative to the working directory, so target/ must exist.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== window saved to target/screen.png");
	}

	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			// Two more spaces of indent for each level of the tree.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
