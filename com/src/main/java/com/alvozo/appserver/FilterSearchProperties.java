package com.alvozo.appserver;

import com.alvozo.util.Log;
import com.alvozo.util.LogEvent;

import java.io.Serializable;

/**
 * How a core server's log is read for the log pages: either filtered by
 * event type (CONNECTION_MADE, DISCONNECTION, LICENSE_DENIED; only the
 * checked types are shown) or searched for a string (with or without
 * matching case), or shown whole when neither is set.
 */
public class FilterSearchProperties implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean filterBoolean = false;
	private boolean searchBoolean = false;
	private boolean connectionMade = true;
	private boolean disconnection = true;
	private boolean licenseDenied = true;
	private String searchString = "";
	private boolean searchMatchCase = false;

	public void setFilterBoolean(boolean filterBoolean) {
		this.filterBoolean = filterBoolean;
	}

	public void setSearchBoolean(boolean searchBoolean) {
		this.searchBoolean = searchBoolean;
	}

	/** @param name CONNECTION_MADE, DISCONNECTION or LICENSE_DENIED */
	public boolean getFilterValue(String name) {
		if (name.equals("CONNECTION_MADE")) return connectionMade;
		if (name.equals("DISCONNECTION")) return disconnection;
		if (name.equals("LICENSE_DENIED")) return licenseDenied;
		return false;
	}

	public String getFilterValueStr(String name) {
		return String.valueOf(getFilterValue(name));
	}

	public void setFilterValue(String name, boolean value) {
		if (name.equals("CONNECTION_MADE")) connectionMade = value;
		else if (name.equals("DISCONNECTION")) disconnection = value;
		else if (name.equals("LICENSE_DENIED")) licenseDenied = value;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public boolean getSearchMatchCase() {
		return searchMatchCase;
	}

	public String getSearchMatchCaseStr() {
		return String.valueOf(searchMatchCase);
	}

	public void setSearchMatchCase(boolean searchMatchCase) {
		this.searchMatchCase = searchMatchCase;
	}

	/**
	 * Whether an event is shown: with the filter on, only events of a
	 * checked type; with the search on, only events whose id, host or
	 * event text holds the search string.
	 */
	public boolean accept(LogEvent event) {
		if (filterBoolean) {
			switch (event.getEventType()) {
			case Log.CONNECTION_MADE: if (!connectionMade) return false; break;
			case Log.DISCONNECTION: if (!disconnection) return false; break;
			case Log.LICENSE_DENIED: if (!licenseDenied) return false; break;
			default: return false;
			}
		}
		if (searchBoolean && searchString != null) {
			String text = event.getID() + "\t" + event.getHost() + "\t" + event.getEventText();
			String find = searchString;
			if (!searchMatchCase) {
				text = text.toLowerCase();
				find = find.toLowerCase();
			}
			if (text.indexOf(find) < 0) return false;
		}
		return true;
	}
}
