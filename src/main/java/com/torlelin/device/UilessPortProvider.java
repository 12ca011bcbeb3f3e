/*
 * Factory returned by UilessPort.getHandlerFactory. createHandler builds a fresh UilessPort rather
 * than returning the port it stores.
 */
package com.torlelin.device;

class UilessPortProvider implements DeviceHandlerFactory {
	final UilessPort device;

	UilessPortProvider(UilessPort device) {
		this.device = device;
	}

	@Override
	public Class<? extends DeviceHandler> getHandlerClass() {
		return UilessPort.class;
	}

	@Override
	public DeviceHandler createHandler(Device device) {
		return new UilessPort();
	}
}
