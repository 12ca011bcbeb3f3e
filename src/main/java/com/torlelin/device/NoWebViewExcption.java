package com.torlelin.device;

import com.torlelin.image.agent.InternalException;

/**
 * Thrown when no web view matches the given selector or index on the device's screen.
 */
public class NoWebViewExcption extends InternalException {
	public NoWebViewExcption(String message) {
		super(null, message == null ? "No web view found" : message, InternalException.OPERATION_FAILURE);
	}
}
