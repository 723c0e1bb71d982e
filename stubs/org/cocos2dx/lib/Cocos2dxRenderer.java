// Stand-in for the cocos2d-x engine's renderer: there is no GL here, so a screenshot draws what
// the activity's window shows and cuts out the asked rectangle, given in percents of the screen.
package org.cocos2dx.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.privotec.mobile.services.TakeScreenShotInterface;

import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements TakeScreenShotInterface {
	private final View view;

	Cocos2dxRenderer(View view) {
		this.view = view;
	}

	public int getScreenWidth() {
		return view.getWidth();
	}

	public int getScreenHeight() {
		return view.getHeight();
	}

	public GL10 getGL() {
		return null;
	}

	public Bitmap takeScreenShot(float x, float y, float width, float height) {
		View window = view.getRootView();
		if (window.getWidth() == 0 || window.getHeight() == 0) {
			return null;
		}
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		int left = (int) (screen.getWidth() * x / 100);
		int top = (int) (screen.getHeight() * y / 100);
		return Bitmap.createBitmap(screen, left, top, (int) Math.ceil(screen.getWidth() * width / 100), (int) Math.ceil(screen.getHeight() * height / 100));
	}
}
