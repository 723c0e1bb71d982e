package com.privotec.mobile.services;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * The runtime properties (name to value), such as the language and country that I18nService applies.
 */
@Singleton
public class RuntimeService {

	/**
	 * A repeated name replaces the earlier value.
	 */
	Map<String, String> properties = new HashMap<String, String>();

	public void putProperty(String name, String value) {
		properties.put(name, value);
	}
}
