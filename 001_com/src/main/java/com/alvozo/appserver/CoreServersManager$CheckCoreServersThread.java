package com.alvozo.appserver;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Vector;

/**
 * Every checkDelay seconds, asks each core server for its figures and marks
 * one that does not answer as died.
 */
class CoreServersManager$CheckCoreServersThread extends Thread {

	private final CoreServersManager manager;
	private final int checkDelay;

	CoreServersManager$CheckCoreServersThread(CoreServersManager manager, int checkDelay) {
		this.manager = manager;
		this.checkDelay = checkDelay;
		setDaemon(true);
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(checkDelay * 1000L);
			} catch (InterruptedException e) {}
			// The remote calls are made on a copy of the list, so registrations do not wait for them.
			List coreServers = CoreServersManager.coreServersOf(manager);
			List servers;
			synchronized(coreServers) {
				servers = new Vector(coreServers);
			}
			for (int i = 0; i < servers.size(); i++) {
				CoreServerInfo coreServerInfo = (CoreServerInfo) servers.get(i);
				try {
					coreServerInfo.requestInfo();
				} catch (RemoteException e) {
					synchronized(coreServerInfo) {
						coreServerInfo.setDied();
					}
				}
			}
		}
	}
}
