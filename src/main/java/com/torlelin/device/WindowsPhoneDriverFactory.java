/*
 * Reports WindowsPhoneDeviceHandler as its handler type and builds one from the given device,
 * which must also be a WpUiHandler or the cast fails with ClassCastException.
 */
package com.torlelin.device;

import com.torlelin.image.agent.wp.WpUiHandler;

import imagestudio.handler.WindowsPhoneDeviceHandler;

final class WindowsPhoneDriverFactory implements DeviceHandlerFactory {

    @Override
    public Class<? extends DeviceHandler> getHandlerClass() {
        return WindowsPhoneDeviceHandler.class;
    }

    @Override
    public DeviceHandler createHandler(Device device) {
        return new WindowsPhoneDeviceHandler((WpUiHandler) device);
    }

}
