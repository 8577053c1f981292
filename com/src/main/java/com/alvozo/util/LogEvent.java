package com.alvozo.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/** One event of a core server's log. */
public class LogEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Date date;
	private final int eventType;
	private final String id;
	private final String host;
	private final String text;
	private String coreServerName;

	/**
	 * @param eventType one of the Log event types
	 * @param id the user or license id the event is about
	 * @param host the client's host
	 * @param text the event's text
	 */
	public LogEvent(Date date, int eventType, String id, String host, String text) {
		this.date = date;
		this.eventType = eventType;
		this.id = id;
		this.host = host;
		this.text = text;
	}

	public Date getDate() { return date; }
	public int getEventType() { return eventType; }
	public String getID() { return id; }
	public String getHost() { return host; }
	public String getText() { return text; }
	public void setCoreServerName(String coreServerName) { this.coreServerName = coreServerName; }

	/** The label and text of the event, as shown and searched. */
	public String getEventText() {
		String label = Log.getEventString(eventType);
		return (text == null || text.length() == 0) ? label : label + ": " + text;
	}

	/** A table row for the log page of one core server. */
	public String toHTML() {
		return "<TR>" + cell(DateFormat.getDateTimeInstance().format(date)) + cell(id) + cell(host)
			+ cell(getEventText()) + "</TR>\n";
	}

	/** A table row for the log of all core servers, with the core server's name. */
	public String toHTML2() {
		return "<TR>" + cell(DateFormat.getDateTimeInstance().format(date)) + cell(coreServerName)
			+ cell(id) + cell(host) + cell(getEventText()) + "</TR>\n";
	}

	private static String cell(String value) {
		return "<TD><FONT SIZE=2>" + escape(value == null ? "" : value) + "</FONT></TD>";
	}

	private static String escape(String s) {
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
