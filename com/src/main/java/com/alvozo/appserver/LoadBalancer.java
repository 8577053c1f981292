/*
 * Picks an active CoreServerInfo from a list it shares by reference with its creator, choosing
 * either the lowest reported load or round robin. The method is fixed at construction from the
 * "LoadBalancer.Method" config value, and any value other than "Round Robin" gives least load.
 * roundRobinIndex is kept between calls, so successive round-robin picks move on through the list.
 * Neither method locks the list, and an IndexOutOfBoundsException from a list that shrinks during
 * the walk is caught instead.
 */
package com.alvozo.appserver;

import com.alvozo.util.Config;

import java.util.List;

public class LoadBalancer {

	private static final int LEAST_LOAD  = 0;
	private static final int ROUND_ROBIN = 1;

	List coreServerInfos;
	int roundRobinIndex = 0;
	int method;

	static Config config = Config.load("AppServer");
	
	public LoadBalancer(List coreServerInfos) {
		this.coreServerInfos = coreServerInfos;
		method = LEAST_LOAD;
		if (config.getString("LoadBalancer.Method", "").equals("Round Robin")) {
			method = ROUND_ROBIN;
		}
	}

	public CoreServerInfo getCoreServerInfo() {
		if (method == ROUND_ROBIN) {
			return getRoundRobin();
		}
		else {
			return getLeastLoad();
		}
	}

	/**
	 * Resumes after the last server handed out and walks at most one full lap. Returns null when
	 * the list is empty or no server is active. The catch wraps the index, and the lap's start, to 0
	 * if the list is shorter than expected.
	 */
	private CoreServerInfo getRoundRobin() {
		boolean foundCoreServerInfo = false;
		CoreServerInfo coreServerInfo = null;
		int startIndex = roundRobinIndex;
		while (!foundCoreServerInfo) {
			try {
				coreServerInfo = (CoreServerInfo) coreServerInfos.get(roundRobinIndex);
			} catch (IndexOutOfBoundsException e) {
				if (roundRobinIndex == 0) {
					coreServerInfo = null;
					break;
				} else {
					roundRobinIndex = startIndex = 0;
					continue;
				}
			}
			if ( coreServerInfo.getState() == CoreServerInfo.STATE_ACTIVE) {
				foundCoreServerInfo = true;
			}
			roundRobinIndex++;
			// Lap example: with three inactive servers and a start of 1, the index goes 1→2, 2→0,
			// then 0→1, which equals the start, so null is returned.
			if (roundRobinIndex > coreServerInfos.size()-1) roundRobinIndex = 0;
			if (!foundCoreServerInfo) {
				if (startIndex == roundRobinIndex) {
					coreServerInfo = null;
					break;
				}
			}
		}
		return coreServerInfo;
	}

	/**
	 * The strict < keeps the earlier server on a tie, so loads 0.5, 0.2, 0.2 pick the second
	 * server. Returns null when no server is active.
	 */
	private CoreServerInfo getLeastLoad() {
		float lowestLoad = Float.MAX_VALUE;
		float load = 0f;
		CoreServerInfo lowestLoadCoreServerInfo = null;
		CoreServerInfo coreServerInfo = null;
		int n = coreServerInfos.size();
		for (int i=0; i<n; i++) {
			try {
				coreServerInfo = (CoreServerInfo) coreServerInfos.get(i);
			} catch (IndexOutOfBoundsException e) {
				// The list shrank during the scan, so the call gives up with null instead of
				// returning a partial result.
				return null;
			}
			if (coreServerInfo.getState() == CoreServerInfo.STATE_ACTIVE) {
				load = coreServerInfo.getLoad();
				if ( load < lowestLoad) {
					lowestLoad = load;
					lowestLoadCoreServerInfo = coreServerInfo;
				} 
			}
		}
		return lowestLoadCoreServerInfo;
	}

}
