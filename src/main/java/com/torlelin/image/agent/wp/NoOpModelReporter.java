/*
 * A TaskTimer whose start and logging methods do nothing, so work timed with it records and logs
 * no elapsed time.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.imagestudio.model.TaskTimer;

import org.apache.log4j.Logger;

class NoOpModelReporter extends TaskTimer {

	@Override
	public void start() {
	}

	@Override
	public void start(String name) {
	}

	@Override
	public void logElapsedTo(String what, Logger logger) {
	}

}
