package com.alvozo.appserver;

import com.alvozo.util.Config;

/**
 * Texts of the status pages: a key looked up in the settings the page
 * server reads, or the default text when the key is not set.
 */
public class StringManager {
	private static Config strings;

	public static void setResourceBundle(Config config) {
		strings = config;
	}

	public static String getStr(String key, String defaultValue) {
		if (strings == null)
			return defaultValue;
		return strings.getString(key, defaultValue);
	}
}
