/*
 * Holds a value that is dropped once a timeout, measured by a commons-lang StopWatch, has passed.
 * The timer is checked lazily in get().
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import org.apache.commons.lang.time.StopWatch;

class ExpiringReference<T> {

	private T referent;
	private StopWatch stopwatch;
	private long timeoutMillis;

	public ExpiringReference() {
		this.referent = null;
		// With no stopwatch, get() never expires the value.
		this.stopwatch = null;
	}

	public ExpiringReference(T referent, long timeoutMilis) {
		this.referent = null;
		this.stopwatch = null;
		set(referent, timeoutMilis);
	}

	public void set(T referent, long timeoutMilis) {
		// StopWatch.start() throws when the watch is already running, so a repeat set() resets it
		// first.
		if (this.stopwatch != null) {
			this.stopwatch.reset();
		}
		this.referent = referent;
		if (this.stopwatch == null) {
			this.stopwatch = new StopWatch();
		}
		this.timeoutMillis = timeoutMilis;
		this.stopwatch.start();
	}

	public T get() {
		T result = this.referent;
		// The test is strictly greater: with a 500 ms timeout the value is kept at exactly 500 ms.
		// The call that finds the timeout passed still returns the old value, and later calls
		// return null.
		if (this.stopwatch != null
				&& this.stopwatch.getTime() > this.timeoutMillis) {
			this.stopwatch.reset();
			this.referent = null;
		}
		return result;
	}
	
}
