/*
 * Reads a single reply line for InstrumentationSocket.sendCommand on a pool thread. It stores the
 * line in the shared StringHolder and then signals the waiting caller. The running flag and
 * WaitHandle form the hand-off: the task clears the flag and resumes the handle in finally, on
 * success or failure alike. sendCommand's decision whether to cancel the task depends on that
 * flag.
 */
package com.torlelin.device.android;

import com.torlelin.k.util.LogStopWatch;
import com.torlelin.utils.StringHolder;
import com.torlelin.utils.WaitHandle;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;

class ReaderTask implements Runnable {
	
	final StringHolder stringHolder;
	final AtomicBoolean running;
	final WaitHandle waitHandle;
	final InstrumentationSocket owner;
	
	ReaderTask(InstrumentationSocket owner, StringHolder sh, AtomicBoolean running, WaitHandle waitHandle) {
		this.owner = owner;
		this.stringHolder = sh;
		this.running = running;
		this.waitHandle = waitHandle;
	}
	
	@Override
	public void run() {
		
		LogStopWatch logStopWatch = new LogStopWatch(InstrumentationSocket._log, Level.DEBUG);
		logStopWatch.start();
		try {
			String read = owner.reader.readLine();
			// Only a successful read sets the holder; after an IOException it keeps whatever it
			// held before.
			stringHolder.set(read);
		} catch (IOException e) {
			InstrumentationSocket._log.error("instrumentation reader exception", e);
		} finally {
			try {
				running.set(false);
				waitHandle.resume();
				logStopWatch.stopAndLog("Task has worked %dms");
			} catch (Throwable t) {
				// ignore
			}
		}
	}
}
