package com.alvozo.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Status messages by level: 1 is the most important, higher levels are
 * more detailed. Messages up to the level set by the system property
 * <code>StatusLevel</code> (default 3) are printed.
 */
public class Status {
	private static int level = Integer.getInteger("StatusLevel", 3).intValue();

	public static boolean willLog(int messageLevel) {
		return messageLevel <= level;
	}

	public static void log(int messageLevel, String message) {
		if (willLog(messageLevel))
			System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
				+ " [" + messageLevel + "] " + message);
	}
}
