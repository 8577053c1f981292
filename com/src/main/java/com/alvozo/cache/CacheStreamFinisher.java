package com.alvozo.cache;

/**
 * Told when a stream that fills a cache object has been closed, so the object can be written to
 * the cache.
 */
public interface CacheStreamFinisher
{
	/**
	 * @param streamSource The cache object the closed stream filled.
	 */
	public void streamClosed(Object streamSource);
}
