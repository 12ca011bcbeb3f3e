package com.torlelin.data;

/**
 * Base of a cache size quota given as a maximum; subclasses say how large an entry is.
 */
public abstract class QuotaMgr {
	protected QuotaMgr(int maxSize) {
	}

	protected abstract <K, V> int calcSize(K key, V value);
}
