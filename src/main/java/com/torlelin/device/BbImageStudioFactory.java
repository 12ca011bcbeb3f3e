/*
 * Creates a BlackBerryPort handler for a device. createHandler casts the device to
 * BlackBerryDevice, so any other device type fails with a ClassCastException.
 */
package com.torlelin.device;

import com.torlelin.image.agent.blackberry.BlackBerryDevice;

import imagestudio.ports.BlackBerryPort;

class BbImageStudioFactory implements DeviceHandlerFactory {
	final UiPortFactory owner;

	BbImageStudioFactory(UiPortFactory owner) {
		this.owner = owner;
	}

	@Override
	public Class<? extends DeviceHandler> getHandlerClass() {
		return BlackBerryPort.class;
	}

	@Override
	public DeviceHandler createHandler(Device device) {
		return new BlackBerryPort((BlackBerryDevice) device);
	}
}
