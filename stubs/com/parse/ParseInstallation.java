// Stand-in for the Parse installation object: one installation for the app, whose values are
// kept here and logged on save, since no Parse server is here to store them.
package com.parse;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class ParseInstallation {
	private static final ParseInstallation current = new ParseInstallation();
	private final Map<String, Object> values = new TreeMap<String, Object>();

	public static ParseInstallation getCurrentInstallation() {
		return current;
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public void saveInBackground() {
		Log.i(Parse.TAG, "saveInBackground " + values);
	}
}
