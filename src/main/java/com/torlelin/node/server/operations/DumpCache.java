/*
 * Keeps dump entries by id in one shared map ordered by access, so reads count as use and the
 * least recently used entry is evicted once the summed entry sizes exceed the limit.
 */
package com.torlelin.node.server.operations;

import java.util.LinkedHashMap;
import java.util.Map;

public class DumpCache extends LinkedHashMap<Integer, DumpEntry>{

	private static DumpCache instance = new DumpCache(5*1024*1024);
	
	public static DumpCache getInstance() {
		return instance;
	}
	
	private int maxCacheSize;
	
	private DumpCache(int maxCacheSize){
		super(16,0.75f,true);
		this.maxCacheSize = maxCacheSize;
	}
	
	@Override
	protected boolean removeEldestEntry(Map.Entry<Integer, DumpEntry> eldest) {
	    // Runs after each put with the new entry already included; e.g. entries totalling
	    // 5,000,000 plus a new 400,000 pass 5,242,880, so the one eldest entry is removed.
	    return values().stream().mapToInt(DumpEntry::getSize).sum() > maxCacheSize;
	}

}
