package com.alvozo.cache;

/**
 * Thrown when an object cannot be written to or read from a cache.
 */
public class CacheException extends Exception {

    public CacheException(Exception cause) {
        super(cause);
    }
}
