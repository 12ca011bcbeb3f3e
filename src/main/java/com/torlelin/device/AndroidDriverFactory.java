/*
 * Reports AndroidDeviceHandler as its handler type and builds one by casting the given device to
 * AbstractAndroidDevice; any other device type throws ClassCastException.
 */
package com.torlelin.device;

import imagestudio.handler.AndroidDeviceHandler;

final class AndroidDriverFactory implements DeviceHandlerFactory {
    @Override
    public Class<? extends DeviceHandler> getHandlerClass() {
        return AndroidDeviceHandler.class;
    }

    @Override
    public DeviceHandler createHandler(Device device) {
        return new AndroidDeviceHandler((AbstractAndroidDevice) device);
    }
}
