// Stand-in for the AppsFlyer tracking SDK: no tracking server here, so the call is logged with its key.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
	public static void sendTracking(Context context, String appsFlyerKey) {
		Log.i("AppsFlyerLib", "sendTracking " + appsFlyerKey);
	}
}
