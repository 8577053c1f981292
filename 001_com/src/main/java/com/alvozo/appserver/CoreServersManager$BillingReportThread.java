package com.alvozo.appserver;

/**
 * Every 15 minutes, sums the peak connections of all servers not marked died. It reports that sum
 * together with the request count since the last report, then resets both.
 */
class CoreServersManager$BillingReportThread extends Thread {

	private final CoreServersManager manager;

	CoreServersManager$BillingReportThread(CoreServersManager manager) {
		this.manager = manager;
	}

	public void run() {
		CoreServerInfo coreServerInfo;
		int n, i;
		int numberOfRequests = 0;
		int peakConnections;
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
								peakConnections = coreServerInfo.getPeakConnections();
								numberOfRequests += peakConnections;
							}
						} catch (IndexOutOfBoundsException e) {
							break;
						}
					}
				}
			}

			// Create a billing event
			Report.event(manager.requestCount, numberOfRequests);
			numberOfRequests = 0;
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
