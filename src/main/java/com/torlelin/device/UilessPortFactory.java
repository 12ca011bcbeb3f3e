/*
 * Creates a new UilessPort for every createHandler call, whatever device is passed.
 */
package com.torlelin.device;

class UilessPortFactory implements DeviceHandlerFactory {
	final UiPortFactory owner;

	UilessPortFactory(UiPortFactory owner) {
		this.owner = owner;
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
