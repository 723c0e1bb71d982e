// Stand-in for the Parse push service: no Parse server here, so subscriptions are logged.
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Only logs, unlike Parse's subscribe.
 */
public class PushService {
	public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		Log.i(Parse.TAG, "subscribe '" + channel + "' " + cls.getName());
	}

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		Log.i(Parse.TAG, "setDefaultPushCallback " + cls.getName());
	}
}
