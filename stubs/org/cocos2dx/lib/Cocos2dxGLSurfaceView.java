// Stand-in for the cocos2d-x engine's GL view: the native engine and its renderer are not here,
// so this is a plain view that fills its parent and hands out the screenshot renderer.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

/**
 * A View here, not GLSurfaceView.
 */
public class Cocos2dxGLSurfaceView extends View {
	private final Cocos2dxRenderer renderer = new Cocos2dxRenderer(this);

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	public Cocos2dxRenderer getRenderer() {
		return renderer;
	}
}
