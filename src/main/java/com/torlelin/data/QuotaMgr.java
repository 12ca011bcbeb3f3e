package com.torlelin.data;

/**
 * Keeps the total size of cached entries within a maximum; subclasses say how large an entry is.
 */
public abstract class QuotaMgr {
	protected final int maxSize;

	protected QuotaMgr(int maxSize) {
		this.maxSize = maxSize;
	}

	protected abstract <K, V> int calcSize(K key, V value);
}
