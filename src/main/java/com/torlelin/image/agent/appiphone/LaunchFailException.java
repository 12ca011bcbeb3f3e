package com.torlelin.image.agent.appiphone;

/**
 * An application could not be launched on the device.
 */
public class LaunchFailException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LaunchFailException(String message) {
		super(message);
	}
}
