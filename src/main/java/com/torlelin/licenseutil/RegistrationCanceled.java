package com.torlelin.licenseutil;

/**
 * Unchecked failure of an online licence activation or customer registration; the message is
 * shown to the user.
 */
public class RegistrationCanceled extends RuntimeException {

	public RegistrationCanceled(String message) {
		super(message);
	}

	public RegistrationCanceled(String message, Throwable cause) {
		super(message, cause);
	}
}
