package com.alvozo.util;

/**
 * Counting lock: at most <code>count</code> holders at a time. obtain waits
 * for a free place and returns the lock that gives it back.
 */
public class Mutex {
	private int count;
	private int free;

	public Mutex(int count) {
		this.count = count;
		free = count;
	}

	/** How many places are taken now. */
	public synchronized int getLoad() {
		return count - free;
	}

	public synchronized MutexLock obtain() throws InterruptedException {
		while (free <= 0)
			wait();
		free--;
		return new MutexLock(this);
	}

	synchronized void release() {
		free++;
		notify();
	}
}
