/*
 * Shows the usage log that Report appends to as an HTML page. checkFilename matches a requested
 * url against the log file's name, and showPage writes the title and header rows, one table row
 * per well-formed record, then the closing tags. Page texts come from StringManager, so the
 * English defaults show until its settings are set.
 */
package com.alvozo.appserver;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * Shows the usage log written by Report as an HTML table.
 */
class UsageReportPage {

	/** Whether the url names the usage report page. */
	public boolean checkFilename(String url) {
		// Only the file's name is compared, not its directory: with UsageLog set to
		// logs/usage.log, the page answers to the url usage.log.
		return url.equals(Report.getFileName());
	}

	public void showPage(String url, PrintStream stream) throws IOException {
		stream.println("<HTML><HEAD>\n<TITLE>" + getStr("UR.Title", "Usage Report") + "</TITLE>\n</HEAD>\n<BODY BGCOLOR=\"#E0E0E0\">");
		stream.println("<TABLE BORDER=\"1\" WIDTH=\"100%\">\n<TR><TD ALIGN=CENTER COLSPAN=3 BGCOLOR=\"#A5DE94\"><FONT SIZE=5><B>" +
				getStr("UR.Title", "Usage Report") + "</B></FONT><BR><BR>\n" +
				"<FONT SIZE=2><A HREF=\"javascript:window.close()\"><B>" + getStr("Title.close_this_window", "Close this window") +
				"</B></A></FONT></TD></TR>");
		stream.println("<TR><TH><FONT SIZE=2>" + getStr("UR.Date", "Date") + "</FONT></TH>" +
				"<TH><FONT SIZE=2>" + getStr("UR.Requests", "Requests") + "</FONT></TH>" +
				"<TH><FONT SIZE=2>" + getStr("UR.Peak_Connections", "Peak Connections") + "</FONT></TH></TR>");
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(Report.getFile()));
			String line;
			while ((line = in.readLine()) != null) {
				StringTokenizer tokens = new StringTokenizer(line, ",");
				// StringTokenizer skips empty fields, so a line such as "d,,5" counts two tokens
				// and is dropped, just like a line with four fields.
				if (tokens.countTokens() != 3) continue;
				stream.println("<TR><TD><FONT SIZE=2>" + tokens.nextToken() + "</FONT></TD>" +
						"<TD ALIGN=RIGHT><FONT SIZE=2>" + tokens.nextToken() + "</FONT></TD>" +
						"<TD ALIGN=RIGHT><FONT SIZE=2>" + tokens.nextToken() + "</FONT></TD></TR>");
			}
		} catch (IOException e) {
			// A missing log file also lands here, because FileReader throws FileNotFoundException,
			// which is an IOException; the page then shows this row instead of data and still
			// closes the table below.
			stream.println("<TR><TD ALIGN=CENTER COLSPAN=3><FONT SIZE=3><B>" +
					getStr("UR.Unable_to_read", "Unable to read the usage log") + "</B></FONT></TD></TR>");
		} finally {
			if (in != null) in.close();
		}
		stream.println("</TABLE>\n</BODY></HTML>");
	}

	private String getStr(String key, String defaultVal) {
		return StringManager.getStr(key, defaultVal);
	}
}
