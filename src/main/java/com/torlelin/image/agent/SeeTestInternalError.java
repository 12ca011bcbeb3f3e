package com.torlelin.image.agent;

/**
 * An internal failure that is passed up to the caller as it is, not wrapped in another exception.
 */
public class SeeTestInternalError extends InternalException {
	public SeeTestInternalError(String message) {
		super(null, message, InternalException.INTERNAL_ERROR);
	}
}
