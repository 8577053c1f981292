package com.alvozo.cache;

import java.io.Serializable;

/**
 * An object that can be stored in and read back from the document handler's cache.
 */
public interface Cacheable extends Serializable
{
}
