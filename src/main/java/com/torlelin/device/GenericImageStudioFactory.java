/*
 * Creates an IosPort handler. The device must be an AbstractIosDevice, or the cast in
 * createHandler fails with a ClassCastException.
 */
package com.torlelin.device;

import imagestudio.ports.IosPort;

class GenericImageStudioFactory implements DeviceHandlerFactory {
	final UiPortFactory owner;

	GenericImageStudioFactory(UiPortFactory owner) {
		this.owner = owner;
	}

	@Override
	public Class<? extends DeviceHandler> getHandlerClass() {
		return IosPort.class;
	}

	@Override
	public DeviceHandler createHandler(Device device) {
		return new IosPort((AbstractIosDevice) device);
	}
}
