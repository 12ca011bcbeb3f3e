package com.torlelin.image.agent;

import org.restlet.Request;
import org.restlet.service.LogService;

/**
 * Turns off Restlet access logging for every request.
 */
class SilentLogService extends LogService {
	/**
	 * The owner of the instance.
	 */
	final AppiumServer owner;

	/**
	 * Constructor.
	 */
	SilentLogService(AppiumServer owner) {
		this.owner = owner;
	}

	@Override
	public boolean isLoggable(Request request) {
		return false;
	}
}
