package com.torlelin.utils;

import org.apache.commons.lang.time.StopWatch;

/**
 * SynchronizedStopWatch is a wrapper for {@link StopWatch} adding synchronized
 * methods.
 *
 */
public class SynchronizedStopWatch {

	/**
	 * StopWatch is a wrapped StopWatch.
	 */
	private StopWatch stopWatch = new StopWatch();

	/**
	 * Start the stopwatch.
	 *
	 */
	public synchronized void start() {
		// Each call runs under this object's lock, so concurrent callers see the wrapped watch's
		// state transitions in order.
		stopWatch.start();
	}

	/**
	 * Stop the stopwatch.
	 *
	 */
	public synchronized void stop() {
		stopWatch.stop();
	}

	/**
	 * Stop and reset the stopwatch.
	 *
	 */
	public synchronized void reset() {
		stopWatch.reset();
	}

	/**
	 * Reset and start the stopwatch.
	 *
	 */
	public synchronized void restart() {
		// Reset first, because starting an already running watch is rejected by the wrapped
		// StopWatch.
		this.reset();
		this.start();
	}

	/**
	 * Get the time on the stopwatch.
	 *
	 */
	public synchronized long getTime() {
		return stopWatch.getTime();
	}

}
