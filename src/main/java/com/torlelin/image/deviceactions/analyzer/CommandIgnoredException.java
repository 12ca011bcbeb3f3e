package com.torlelin.image.deviceactions.analyzer;

/**
 * Thrown while preparing or executing an analyzer command when the command is to be skipped
 * rather than counted as a failure.
 */
public class CommandIgnoredException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CommandIgnoredException(String message) {
		super(message);
	}
}
