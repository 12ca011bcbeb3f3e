/*
 * Wraps a dump tree with a process-wide increasing id and a size measured once, at construction,
 * as the character length of its JSON form; the cache sums these sizes to decide eviction.
 */
package com.torlelin.node.server.operations;

import com.torlelin.dom.wrapper.DumpSerializer;
import com.torlelin.image.xpath.DumpTreeOverlay;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class DumpEntry{
	private static AtomicInteger idCounter = new AtomicInteger(0);
	
	protected static Logger _log = Logger.getLogger(DumpEntry.class);
	
	private int id;
	private DumpTreeOverlay dump;
	
	private int size;
	
	public DumpEntry(DumpTreeOverlay dump) {
		super();
		// incrementAndGet makes the first id 1 and keeps ids distinct across threads.
		this.id = idCounter.incrementAndGet();
		this.dump = dump;
		
		this.size = 0; 
		try {
			JSONObject jsonSize = DumpSerializer.toJson(dump.getRoot(), false);
			// A null result or any exception leaves size at 0, so such an entry adds nothing to
			// the cache total.
			if(jsonSize!=null)this.size = jsonSize.toString().length();
		} catch (Exception e) {
			_log.warn("Could not convert dump#"+id+" to json, size will be considered as 0");
		} 
	}


	public int getId() {
		return id;
	}


	public DumpTreeOverlay getDump() {
		return dump;
	}


	public int getSize() {
		return size;
	}
	
}
