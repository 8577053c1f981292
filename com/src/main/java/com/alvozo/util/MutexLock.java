package com.alvozo.util;

/**
 * One place taken from a Mutex; release gives it back once.
 */
public class MutexLock {
	private Mutex mutex;

	MutexLock(Mutex mutex) {
		this.mutex = mutex;
	}

	public void release() {
		Mutex m;
		synchronized (this) {
			m = mutex;
			mutex = null;
		}
		if (m != null)
			m.release();
	}
}
