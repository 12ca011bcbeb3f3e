/*
 * Acts as a result predicate for a log-stream session: each buffer it is handed is emptied with
 * discardAll, and the test always returns true.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.BoundedByteBuffer;

import java.util.function.Predicate;

class LogEntryHandler implements Predicate {

	final SimulatorLogStream parent;
	LogEntryHandler(SimulatorLogStream parent) {
		this.parent = parent;
	}
	
	public boolean handleEntry(BoundedByteBuffer entry) {
		entry.discardAll();
		return true;
	}
	@Override
	public boolean test(Object t) {
		// Anything that is not a BoundedByteBuffer fails this cast with ClassCastException.
		return handleEntry((BoundedByteBuffer)t);
	}

}
