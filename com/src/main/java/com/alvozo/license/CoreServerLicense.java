package com.alvozo.license;

import java.io.File;
import java.io.Serializable;

/**
 * One core server license of a license file. State 0 available, 2 in use
 * by the core servers of one host (serversRunning of them).
 */
public class CoreServerLicense implements Serializable {
	private String edition;
	private File file;
	private int state;
	private String serverName;
	private String serverHost;
	private int serversRunning;

	public CoreServerLicense(String edition, File file) {
		this.edition = edition;
		this.file = file;
	}

	public String getEdition() { return edition; }
	public File getFile() { return file; }
	public synchronized int getState() { return state; }
	public synchronized String getServerName() { return serverName; }
	public synchronized String getServerHost() { return serverHost; }
	public synchronized int getServersRunning() { return serversRunning; }

	synchronized void take(String name, String host) {
		if (state == 0) {
			state = 2;
			serverName = name;
			serverHost = host;
		}
		serversRunning++;
	}

	synchronized void give() {
		if (serversRunning > 0 && --serversRunning == 0) {
			state = 0;
			serverName = null;
			serverHost = null;
		}
	}
}
