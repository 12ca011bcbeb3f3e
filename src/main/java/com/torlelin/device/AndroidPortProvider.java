/*
 * Builds handlers for Android devices. It reports AndroidUiPort as its handler class and wraps
 * each device in a new AndroidUiPort, which requires the device to be an AbstractAndroidDevice.
 */
package com.torlelin.device;

import imagestudio.uiport.AndroidUiPort;

class AndroidPortProvider implements DeviceHandlerFactory {
	
	final UiPortFactory factory;

	AndroidPortProvider(UiPortFactory factory) {
		this.factory = factory;
	}

	@Override
	public Class<? extends DeviceHandler> getHandlerClass() {
		return AndroidUiPort.class;
	}

	@Override
	public DeviceHandler createHandler(Device device) {
		return new AndroidUiPort((AbstractAndroidDevice) device);
	}
}
