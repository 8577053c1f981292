package com.alvozo.appserver;

import com.alvozo.util.Config;
import com.alvozo.util.Status;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The usage log of the billing report: one line per report,
 * "date,requests,peak connections". The file is named by the setting
 * UsageLog (default usage.log); the usage report page has the file's name.
 */
public class Report {

	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	static Config config = Config.load("AppServer");

	static File getFile() {
		return new File(config.getString("UsageLog", "usage.log"));
	}

	/**
	 * Writes one usage record: the requests for core servers since the last
	 * report and the sum of the core servers' peak connections.
	 */
	public static synchronized void event(int requestCount, int peakConnections) {
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(getFile(), true));
			out.println(new SimpleDateFormat(DATE_FORMAT).format(new Date()) + "," + requestCount + "," + peakConnections);
		} catch (IOException e) {
			Status.log(1, "Unable to write the usage log " + getFile() + ": " + e);
		} finally {
			if (out != null) out.close();
		}
	}

	/** The name of the usage report page. */
	public static String getFileName() {
		return getFile().getName();
	}
}
