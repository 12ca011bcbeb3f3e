package com.torlelin.lcmt.connect;

/**
 * Signing in to a tool's server failed.
 */
public class AuthenticationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}
}
