package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.image.agent.InternalException;

/**
 * No element matched a locator. Reported with the ELEMENT_IDENTIFICATION cause id, so the command
 * status reads it as an identification failure.
 */
public class ElementNotFoundException extends InternalException {
	private static final long serialVersionUID = 1L;

	public ElementNotFoundException(String message) {
		super(null, message, InternalException.ELEMENT_IDENTIFICATION);
	}
}
