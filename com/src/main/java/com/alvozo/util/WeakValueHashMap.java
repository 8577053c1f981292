/*
 * Holds each value through a weak reference registered with one shared queue, so the collector may
 * drop a value that no other code still holds. Every read and write first drains that queue and
 * removes the keys of cleared references. All public methods synchronize on the map, and entrySet
 * builds a new set of the live key and value pairs, so changes to that set do not reach the map.
 */
package com.alvozo.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Map whose values are held weakly: an entry goes once its value is no
 * longer used elsewhere.
 */
public class WeakValueHashMap extends AbstractMap {
	private final HashMap map = new HashMap();
	private final ReferenceQueue queue = new ReferenceQueue();

	private static class ValueRef extends WeakReference {
		final Object key;
		ValueRef(Object key, Object value, ReferenceQueue queue) {
			super(value, queue);
			this.key = key;
		}
	}

	private void expunge() {
		ValueRef ref;
		while ((ref = (ValueRef) queue.poll()) != null) {
			// Removes the key only if it still maps to this same reference: after a put replaces a
			// value, the old value's reference may be queued later and must not delete the newer
			// entry.
			if (map.get(ref.key) == ref)
				map.remove(ref.key);
		}
	}

	public synchronized Object get(Object key) {
		expunge();
		ValueRef ref = (ValueRef) map.get(key);
		return ref == null ? null : ref.get();
	}

	public synchronized boolean containsKey(Object key) {
		return get(key) != null;
	}

	public synchronized Object put(Object key, Object value) {
		expunge();
		ValueRef old = (ValueRef) map.put(key, new ValueRef(key, value, queue));
		return old == null ? null : old.get();
	}

	public synchronized Object remove(Object key) {
		expunge();
		ValueRef old = (ValueRef) map.remove(key);
		return old == null ? null : old.get();
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized int size() {
		expunge();
		return map.size();
	}

	/** A copy of the entries whose values are still there. */
	public synchronized Set entrySet() {
		expunge();
		Set entries = new HashSet();
		for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry e = (Map.Entry) i.next();
			Object value = ((ValueRef) e.getValue()).get();
			if (value != null)
				entries.add(new SimpleEntry(e.getKey(), value));
		}
		return entries;
	}
}
