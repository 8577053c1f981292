package com.alvozo.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Settings of one program: <code>load(name)</code> reads
 * <code>&lt;name&gt;.properties</code> from the classpath.
 */
public class Config {
	private final String name;
	private final Properties properties = new Properties();

	protected Config(String name) {
		this.name = name;
	}

	/** Reads &lt;name&gt;.properties from the classpath; a missing file gives empty settings. */
	public static Config load(String name) {
		Config config = new Config(name);
		InputStream in = Config.class.getClassLoader().getResourceAsStream(name + ".properties");
		if (in == null) {
			Status.log(1, "Settings " + name + ".properties not found on the classpath");
			return config;
		}
		try {
			config.properties.load(in);
		} catch (IOException e) {
			Status.log(1, "Unable to read " + name + ".properties: " + e);
		} finally {
			try { in.close(); } catch (IOException e) { }
		}
		return config;
	}

	/** @throws MissingResourceException when the key is not set */
	public String getString(String key) {
		String value = properties.getProperty(key);
		if (value == null)
			throw new MissingResourceException("Missing setting " + key, name, key);
		return value.trim();
	}

	public String getString(String key, String defaultValue) {
		String value = properties.getProperty(key);
		return value == null ? defaultValue : value.trim();
	}

	/**
	 * @throws MissingResourceException when the key is not set
	 * @throws NumberFormatException when the value is not a number
	 */
	public int getInt(String key) {
		return Integer.parseInt(getString(key));
	}

	public int getInt(String key, int defaultValue) {
		String value = getString(key, null);
		if (value == null)
			return defaultValue;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** @throws MissingResourceException when the key is not set */
	public boolean getBoolean(String key) {
		return Boolean.valueOf(getString(key)).booleanValue();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key, null);
		return value == null ? defaultValue : Boolean.valueOf(value).booleanValue();
	}
}
