package com.torlelin.device;

import com.torlelin.image.agent.InternalException;

/**
 * Thrown when a setting the operation needs (such as iOS code signing) is missing or wrong.
 */
public class WrongConfigurationException extends InternalException {
	public WrongConfigurationException(String message) {
		super(null, message, InternalException.USER_INPUT_ERROR);
	}
}
