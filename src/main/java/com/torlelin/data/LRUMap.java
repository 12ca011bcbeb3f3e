package com.torlelin.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps that keep only the most recently used entries.
 */
public class LRUMap {

	/**
	 * A synchronized map holding at most maxEntries entries; the least recently read or written
	 * one is dropped first.
	 */
	public static <K, V> Map<K, V> createLRUMap(final int maxEntries) {
		return Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxEntries;
			}
		});
	}
}
