/*
 * Runnable that cancels a Future with interruption, submitted by InstrumentationSocket when a
 * reply read is still running.
 */
package com.torlelin.device.android;

import java.util.concurrent.Future;

class CancelTask implements Runnable {
	
	final Future task;
	final InstrumentationSocket owner;
	
	CancelTask(InstrumentationSocket owner, Future task) {
		this.owner = owner;
		this.task = task;
	}
	
	@Override
	public void run() {
		task.cancel(true);
	}
}
