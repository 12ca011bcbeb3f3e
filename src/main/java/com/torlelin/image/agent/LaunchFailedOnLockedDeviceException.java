package com.torlelin.image.agent;

import com.torlelin.image.agent.appiphone.LaunchFailException;

/**
 * The device refused to launch an application because it is locked; the caller may unlock it and
 * launch again.
 */
public class LaunchFailedOnLockedDeviceException extends LaunchFailException {
	private static final long serialVersionUID = 1L;

	public LaunchFailedOnLockedDeviceException() {
		super("The application could not be launched because the device is locked");
	}
}
