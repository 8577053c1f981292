package com.alvozo.appserver;

import com.alvozo.coreserver.CoreServer;
import com.alvozo.util.Config;
import com.alvozo.util.LogEvent;
import com.alvozo.util.Status;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds every registered core server. It hands one out per client request through the load
 * balancer and merges their log files in time order.
 */
public class CoreServersManager {

	private List coreServers;
	LoadBalancer loadBalancer;
	long serverIdCounter = 0;
	long uniqueIdCounter = 0;
	BillingReportThread billingThread;
	private boolean billingReportFlag = false;
	int requestCount;

	static Config config = Config.load("AppServer");

	List logServers;
	List pendingEvents;
	
	public CoreServersManager() {
		// This same list object is shared with the LoadBalancer, so newly added servers are
		// visible to it at once. Loops over the list lock the list itself.
		coreServers = new Vector();
		loadBalancer = new LoadBalancer(coreServers);
		// Falls back to 15 when "Check Delay" is missing or not a number.
		int checkDelay = 15;
		try {
			checkDelay = config.getInt("Check Delay");
		} catch (NumberFormatException e) {
			checkDelay = 15;
		} catch (MissingResourceException e) {
			checkDelay = 15;
		}
		
		// Starts the thread that checks the core servers
		new CheckCoreServersThread(this, checkDelay).start();
	}

	// Adds a core server to the list
	public String addCoreServer(CoreServer coreServer, CoreServer wrappedCoreServer, InetAddress address, boolean billingReport) {
		CoreServerInfo coreServerInfo;
		int n, i;

		// Starts the thread that reports the number of requests made to the server.
		if ((!billingReportFlag) && (billingReport)) {
			billingReportFlag = true;
			billingThread = new BillingReportThread(this);
			billingThread.start();
		}

		synchronized(coreServers) {

			// Check to see if there are any servers which are considered to have died at the same
			// host address and adjust their status
			n = coreServers.size();
			// A died server at the same host address is marked replaced, so requestInfo no longer
			// contacts it.
			for (i=0; i<n; i++) {
				try {
					coreServerInfo = (CoreServerInfo)coreServers.get(i);
					synchronized(coreServerInfo) {
						if ( (coreServerInfo.getState() == CoreServerInfo.STATE_DIED) &&
							 (coreServerInfo.getHost().equals(address.toString())) ) {
							coreServerInfo.setState(CoreServerInfo.STATE_REPLACED);
						}
					}
				} catch (IndexOutOfBoundsException e) {
					break;
				}
			}

			// Ids start at 1 and increase with each registration. They are never reused.
			serverIdCounter++;

			coreServerInfo = new CoreServerInfo(coreServer, wrappedCoreServer, address, serverIdCounter);
			coreServers.add(coreServerInfo);
		}

		if (coreServerInfo == null) return null;
		else return coreServerInfo.getName();
	}
	
	// Generates a unique id
	public long getUniqueId() {
		uniqueIdCounter++;
		return uniqueIdCounter;
	}

	// Returns a remote coreServer object.
	public CoreServer getCoreServer(Properties connectionProperties) {

		String host;
		CoreServerInfo coreServerInfo = null;
		boolean foundCoreServer = false;
		boolean directConnection = false;

		if (connectionProperties.getProperty("DirectConnection", "false").equals("true")) {
			directConnection = true;
		} 
		
		host = connectionProperties.getProperty("Host", "Unknown");
		Status.log(3, "Host = " + host + ", Direct Connection = " + directConnection);
		
		coreServerInfo = null;
		// Returns null at once when no server is active.
		if (countState(CoreServerInfo.STATE_ACTIVE) == 0) return null;

		// Asks the balancer again until a server answers. Each unreachable server is marked died,
		// so the loop ends once one responds or none are left active. requestInfo also refreshes
		// the load that least-load selection uses.
		while (!foundCoreServer) {
			coreServerInfo = loadBalancer.getCoreServerInfo();
			if (coreServerInfo == null) return null;
			try {
				coreServerInfo.requestInfo();
				foundCoreServer = true;
			} catch (RemoteException e) {
				// The core server could not be reached, so it is marked as died.
				coreServerInfo.setDied();
				// Check that there are active core servers left
				if (countState(CoreServerInfo.STATE_ACTIVE) == 0) return null;
			}
		}

		requestCount++;

		// With DirectConnection=true the raw remote server is returned; otherwise the wrapped one.
		if (directConnection) {
			return coreServerInfo.getCoreServer();
		}
		else {
			return coreServerInfo.getWrappedCoreServer();
		}

	}

	// Returns the list of all CoreServers.  Careful about locking out indefinitely!
	public List getCoreServersList() {
		return coreServers;
	}

	public boolean getBillingReportFlag() {
		return billingReportFlag;
	}
	
	public boolean readFromStartOfLogFiles() {
		int i, n;
		CoreServerInfo coreServerInfo;
		
		// The server list is copied under the lock, and the remote log reads happen outside it.
		// logServers and pendingEvents stay index-aligned: entry i of each belongs to the same
		// server.
		logServers = new Vector();
		n = 0;
		synchronized(coreServers) {
			n = coreServers.size();
			for (i=0; i<n; i++) {
				try {
					coreServerInfo = (CoreServerInfo)coreServers.get(i);
					logServers.add(coreServerInfo);
				} catch (IndexOutOfBoundsException e) {
					break;
				}
			}
		}
		
		pendingEvents = new Vector();
		LogEvent event;
		for (i=0; i<n; i++) {
			try {
				coreServerInfo = (CoreServerInfo) logServers.get(i);
				coreServerInfo.readFromStartOfLogFile();
				event = coreServerInfo.readNextEvent();
				// A server with no first event is dropped. i and n step back so the server that
				// moves into index i is not skipped.
				if (event == null) {
					logServers.remove(i);
					i--;
					n--;
				} else {
					event.setCoreServerName(coreServerInfo.getName());
					pendingEvents.add(event);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Merge step, to be called after readFromStartOfLogFiles. It returns the earliest pending
	 * event and refills that slot from the same server. It returns null once every log is
	 * exhausted. On equal times the lower index wins, because the comparison is strict.
	 */
	public LogEvent readNextEvent() {
		long earliestTime = Long.MAX_VALUE;
		int eventIndex = 0;
		int n = pendingEvents.size();
		if (n==0) return null;
		LogEvent event = null;
		for (int i=0; i<n; i++) {
			LogEvent newEvent = (LogEvent)pendingEvents.get(i);
			long newTime = newEvent.getDate().getTime();
			if (newTime < earliestTime) {
				earliestTime = newTime;
				event = newEvent;
				eventIndex = i;
			}
		}
		CoreServerInfo coreServerInfo = (CoreServerInfo) logServers.get(eventIndex);
		LogEvent newEvent = coreServerInfo.readNextEvent();
		if (newEvent == null) {
			logServers.remove(eventIndex);
			pendingEvents.remove(eventIndex);
		} else {
			newEvent.setCoreServerName(coreServerInfo.getName());
			pendingEvents.set(eventIndex, newEvent);
		}
		return event;
	}
	
	public CoreServerInfo getCoreServerInfoFromID(String ID) {
		int i, n;
		CoreServerInfo coreServerInfo = null;
		synchronized(coreServers) {
			n = coreServers.size();
			for (i=0; i<n; i++) {
				try {
					coreServerInfo = (CoreServerInfo)coreServers.get(i);
					if (coreServerInfo.getID().equals(ID)) {
						break;
					} else {
						coreServerInfo = null;
					}
				} catch (IndexOutOfBoundsException e) {
					coreServerInfo = null;
					break;
				}
			}
		}
		return coreServerInfo;
	}

	// Returns the number of CoreServers in a specific state.
	private int countState(int findState) {
		CoreServerInfo coreServerInfo;
		int n, i, count;
		count = 0;
		// The list is walked without a lock. The catch ends the loop if the list is shorter than
		// when n was read.
		n = coreServers.size();
		for (i=0; i<n; i++) {
			try {
				coreServerInfo = (CoreServerInfo)coreServers.get(i);
				if (coreServerInfo.getState() == findState) {
					count++;
				}
			} catch (IndexOutOfBoundsException e) {
				break;
			}
		}
		return count;
	}

	// Gives the helper threads access to the list of core servers
	static List coreServersOf(CoreServersManager manager) {
		return manager.coreServers;
	}

	/**
	 * Every 15 minutes, sums the peak connections of all servers not marked died. It reports that sum
	 * together with the request count since the last report, then resets both.
	 */
	static class BillingReportThread extends Thread {

		private final CoreServersManager manager;

		BillingReportThread(CoreServersManager manager) {
			this.manager = manager;
		}

		public void run() {
			CoreServerInfo coreServerInfo;
			int n, i;
			int peakConnectionsSum = 0;
			int reportDelay = 15 * 60 * 1000;    // 15 minutes

			while(true) {
				// The list lock is held while each server is queried remotely, so registrations wait
				// for the whole pass.
				synchronized(CoreServersManager.coreServersOf(manager)) {
				
					n = CoreServersManager.coreServersOf(manager).size();
					for (i=0; i<n; i++) {
						coreServerInfo = (CoreServerInfo) CoreServersManager.coreServersOf(manager).get(i);
						synchronized(coreServerInfo) {
							try {
								if (coreServerInfo.getState() != CoreServerInfo.STATE_DIED) {
									peakConnectionsSum += coreServerInfo.getPeakConnections();
								}
							} catch (IndexOutOfBoundsException e) {
								break;
							}
						}
					}
				}

				// Create a billing event
				Report.event(manager.requestCount, peakConnectionsSum);
				peakConnectionsSum = 0;
				manager.requestCount = 0;

				// Wait until the next interval before checking the core servers again
				try {
					synchronized(this) {
						// The timed wait acts as a sleep. An interrupt only starts the next pass
						// early.
						this.wait(reportDelay);
					}
				} catch (InterruptedException e) {}
			}

		}
	}

	/**
	 * Every checkDelay seconds, asks each core server for its figures and marks
	 * one that does not answer as died.
	 */
	static class CheckCoreServersThread extends Thread {

		private final CoreServersManager manager;
		private final int checkDelay;

		CheckCoreServersThread(CoreServersManager manager, int checkDelay) {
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
}
