/*
 * Creates a WindowsPhonePort handler. The device is cast to WpUiHandler, so any other device type
 * fails with a ClassCastException.
 */
package com.torlelin.device;

import com.torlelin.image.agent.wp.WpUiHandler;

import imagestudio.ports.WindowsPhonePort;

class Wp8ImageStudioFactory implements DeviceHandlerFactory {
	final UiPortFactory owner;

	Wp8ImageStudioFactory(UiPortFactory owner) {
		this.owner = owner;
	}

	@Override
	public Class<? extends DeviceHandler> getHandlerClass() {
		return WindowsPhonePort.class;
	}

	@Override
	public DeviceHandler createHandler(Device device) {
		return new WindowsPhonePort((WpUiHandler) device);
	}
}
