package com.torlelin.image.agent.qtpaddin.web;

import com.torlelin.image.agent.InternalException;

/**
 * Failure of a function of the web automation library run in the page.
 */
public class MAutoLibException extends InternalException {
	private static final long serialVersionUID = 1L;

	public MAutoLibException(Throwable cause, String message, String causeId) {
		super(cause, message, causeId);
	}

	public MAutoLibException(String message) {
		super(null, message, InternalException.OPERATION_FAILURE);
	}
}
