package com.alvozo.license;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One client license from a license file. State 0 available, 1 reserved
 * (kept for its last user for reserveTime seconds after the user's last
 * session closed), 2 in use by one user's sessions.
 */
public class License implements Serializable {
	private File file;
	private String id;
	private Set permissions;
	private int reserveTime;
	private String edition;
	private String version;
	private String user;
	private int state;
	private long reservedUntil;
	private List clients = new ArrayList();

	public License(File file, String id, Set permissions,
			int reserveTime, String edition, String version) {
		this.file = file;
		this.id = id;
		this.permissions = permissions;
		this.reserveTime = reserveTime;
		this.edition = edition;
		this.version = version;
	}

	public String getId() { return id; }
	public File getFile() { return file; }
	public String getEdition() { return edition; }
	public String getVersion() { return version; }
	public String getUser() { return user; }
	/** Reserve time in seconds. */
	public int getReserveTime() { return reserveTime; }

	/** 0 available, 1 reserved, 2 in use; a reservation past its time is available again. */
	public synchronized int getStatus() {
		if (state == 1 && System.currentTimeMillis() >= reservedUntil) {
			state = 0;
			user = null;
		}
		return state;
	}

	public int getState() {
		return getStatus();
	}

	/** True when every permission asked for is one of this license's. */
	public boolean supportsPermissions(Set wanted) {
		return wanted == null || permissions.containsAll(wanted);
	}

	/** Gives the license to the user for this client's session. */
	public synchronized void reserve(ClientInfo clientInfo, String user) {
		this.user = user;
		state = 2;
		clients.add(new Integer(clientInfo.id));
	}

	/** One more session of the user who already holds the license. */
	public synchronized void acquire(ClientInfo clientInfo) {
		clients.add(new Integer(clientInfo.id));
	}

	/**
	 * The client's session is over. When it was the user's last session the
	 * license is kept for the user reserveTime seconds if reserved is set,
	 * otherwise it is available again.
	 */
	public synchronized void release(int clientId, boolean reserved) {
		clients.remove(new Integer(clientId));
		if (state != 2 || !clients.isEmpty())
			return;
		if (reserved && reserveTime > 0) {
			state = 1;
			reservedUntil = System.currentTimeMillis() + reserveTime * 1000L;
		} else {
			state = 0;
			user = null;
		}
	}
}
