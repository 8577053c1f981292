package com.alvozo.util;

/** Event types of a core server's log and their labels. */
public class Log {
	public static final int CONNECTION_MADE = 1;
	public static final int DISCONNECTION = 2;
	public static final int LICENSE_DENIED = 3;
	/** A line logged by a document handler through its Logger. */
	public static final int MESSAGE = 4;

	public static final String CONNECTION_MADE_STR = "Connection made";
	public static final String DISCONNECTION_STR = "Disconnection";
	public static final String LICENSE_DENIED_STR = "License denied";
	public static final String MESSAGE_STR = "Message";

	/** The label of an event type. */
	public static String getEventString(int eventType) {
		switch (eventType) {
		case CONNECTION_MADE: return CONNECTION_MADE_STR;
		case DISCONNECTION: return DISCONNECTION_STR;
		case LICENSE_DENIED: return LICENSE_DENIED_STR;
		default: return MESSAGE_STR;
		}
	}
}
