package com.alvozo.util;

import java.util.StringTokenizer;

/**
 * Version numbers such as "5.1.2", compared part by part.
 */
public class Version {
	/**
	 * True when a license of version <code>licenseVersion</code> covers a
	 * program of version <code>version</code>: the license names no version,
	 * or the program's version is not above the license's in the parts the
	 * license names ("5" covers 5.x and older, "5.1" covers 5.1.x and older).
	 */
	public static boolean checkVersion(String version, String licenseVersion) {
		if (licenseVersion == null || licenseVersion.trim().length() == 0)
			return true;
		if (version == null)
			return false;
		StringTokenizer lic = new StringTokenizer(licenseVersion.trim(), ".");
		StringTokenizer ver = new StringTokenizer(version.trim(), ".");
		while (lic.hasMoreTokens()) {
			String l = lic.nextToken().trim();
			String v = ver.hasMoreTokens() ? ver.nextToken().trim() : "0";
			int c;
			try {
				c = Integer.parseInt(v) - Integer.parseInt(l);
			} catch (NumberFormatException e) {
				c = v.compareTo(l);
			}
			if (c != 0)
				return c < 0;
		}
		return true;
	}
}
