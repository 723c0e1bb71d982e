// Stand-in for the Parse SDK (push/cloud server): no Parse server here, so the call is logged.
package com.parse;

import android.content.Context;
import android.util.Log;

public class Parse {
	static final String TAG = "Parse";

	public static void initialize(Context context, String applicationId, String clientKey) {
		Log.i(TAG, "initialize " + applicationId + " " + clientKey);
	}
}
