/*
 * Adapts DeviceLogger onto one device: progress, warnings, errors and details go to the
 * DeviceOpenProgress returned by its getScreenRecorder, and connection events go to the shared
 * ScreenListenerManager.
 */
package com.torlelin.device;

import com.torlelin.device.screen.ScreenListenerManager;

public class DeviceLoggerAdapter implements DeviceLogger {

	Device device;

	public DeviceLoggerAdapter(Device device) {
		super();
		this.device = device;
	}

	@Override
	public void logInfo(String info) {
		device.getScreenRecorder().updateProgress(info);

	}

	@Override
	public void logWarning(String warningTitle, String warningDescription, String resolution) {
		// The title becomes the property key, so a later warning with the same title updates that
		// entry's value and details.
		device.getScreenRecorder().setProperty(warningTitle, warningDescription, resolution);

	}

	@Override
	public void logException(String exceptionTitle, String exceptionDescription, Exception e) {
		device.getScreenRecorder().setPropertyError(exceptionTitle, exceptionDescription, e);

	}

	@Override
	public void logDetails(String property, String value) {
		device.getScreenRecorder().setPropertyValue(property, value);

	}

	@Override
	public void fireNewConnectionEvent(boolean isFullConnection) {
		ScreenListenerManager.INSTANCE.fireNewConectionEvent(device, isFullConnection);

	}

}
