/*
 * Names the handler class it builds and creates a handler for a device.
 */
package com.torlelin.device;

public interface DeviceHandlerFactory {

    Class<? extends DeviceHandler> getHandlerClass();

    DeviceHandler createHandler(Device device);
}
