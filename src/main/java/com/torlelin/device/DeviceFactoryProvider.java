/*
 * Contract for finding a device's DeviceHandlerFactory and registering one factory per DeviceType.
 */
package com.torlelin.device;

public interface DeviceFactoryProvider {
	public DeviceHandlerFactory getFactory(Device device);
	public void registerFactory(DeviceType deviceType,
			DeviceHandlerFactory factory);
}
