/*
 * Serves both iOS device types: reports IosDeviceHandler as its handler class and casts each
 * device to AbstractIosDevice when creating one.
 */
package com.torlelin.device;

import imagestudio.handler.IosDeviceHandler;

final class IosDriverFactory implements DeviceHandlerFactory {
    @Override
    public Class<? extends DeviceHandler> getHandlerClass() {
        return IosDeviceHandler.class;
    }

    @Override
    public DeviceHandler createHandler(Device device) {
        return new IosDeviceHandler((AbstractIosDevice) device);
    }
}
