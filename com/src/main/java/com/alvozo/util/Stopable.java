package com.alvozo.util;

/** A service that ServiceStopper can stop. */
public interface Stopable {
	/** Called when a stop request arrives, before the process exits. */
	void onServiceStop();

	/** Milliseconds to wait after onServiceStop before the process exits. */
	int timeToWait();
}
