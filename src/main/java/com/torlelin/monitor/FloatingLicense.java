package com.torlelin.monitor;

import java.util.Date;

/**
 * A test event recorded by the monitor manager: the name of the test state that began at a time.
 * Monitor reports show, beside each sample, the state in force at its time.
 */
class FloatingLicense {
	private final Date time;
	private final String name;

	FloatingLicense(Date time, String name) {
		this.time = time;
		this.name = name;
	}

	Date getTime() {
		return time;
	}

	String getName() {
		return name;
	}
}
