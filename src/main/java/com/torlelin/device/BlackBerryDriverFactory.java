/*
 * Reports BlackBerryDeviceHandler as its handler type and creates one around the given device,
 * which must be a BlackBerryDevice or the cast throws ClassCastException.
 */
package com.torlelin.device;

import com.torlelin.image.agent.blackberry.BlackBerryDevice;

import imagestudio.handler.BlackBerryDeviceHandler;

final class BlackBerryDriverFactory implements DeviceHandlerFactory {

    @Override
    public Class<? extends DeviceHandler> getHandlerClass() {
        return BlackBerryDeviceHandler.class;
    }

    @Override
    public DeviceHandler createHandler(Device device) {
        return new BlackBerryDeviceHandler((BlackBerryDevice) device);
    }

}
