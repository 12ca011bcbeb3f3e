/*
 * Factory that DeviceFactoryRegistry returns in macGridMode. createHandler builds a new UilessPort
 * whatever device it is given.
 */
package com.torlelin.device;

class UilessDeviceFactory implements DeviceHandlerFactory {
	final DeviceFactoryRegistry registry;

	UilessDeviceFactory(DeviceFactoryRegistry registry) {
		this.registry = registry;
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
