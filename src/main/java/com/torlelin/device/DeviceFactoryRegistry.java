/*
 * Singleton registry that maps DeviceType to DeviceHandlerFactory. It also has a separate static
 * slot where another DeviceFactoryProvider can be set and read. In macGridMode, getFactory ignores
 * the map and returns a new UilessDeviceFactory on every call.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;
import com.torlelin.config.ProductConfig;
import com.torlelin.utils.ValueHolder;

import java.util.HashMap;

public class DeviceFactoryRegistry implements DeviceFactoryProvider {
	private static DeviceFactoryRegistry instance = new DeviceFactoryRegistry();
	private static ValueHolder<DeviceFactoryProvider> factoryProvider = new ValueHolder<DeviceFactoryProvider>();
	/**
	 * Holds one factory per type. Registering a type again replaces its earlier factory.
	 */
	private HashMap<DeviceType, DeviceHandlerFactory> factories = new HashMap<DeviceType, DeviceHandlerFactory>();
	
	public static void setFactoryProvider(DeviceFactoryProvider provider) {
		factoryProvider.set(provider);
	}

	public static DeviceFactoryRegistry getInstance() {
		return instance;
	}

	public static DeviceFactoryProvider getFactoryProvider() {
		return factoryProvider.get();
	}

	private DeviceFactoryRegistry() {
	}

	@Override
	public DeviceHandlerFactory getFactory(Device device) {
		if (ProductConfig.macGridMode) 
		{
			return new UilessDeviceFactory(this);
		} else 
		{
			// Throws InternalException for any device type that was never registered, instead of
			// returning null.
			if (!factories.containsKey(device.getDeviceInfo().getDeviceType()))
			{
				throw new InternalException(null, "Device factory could not be found for: " + device.getDeviceInfo().getDeviceType(), InternalException.INTERNAL_ERROR);
			}
			
			return factories.get(device.getDeviceInfo().getDeviceType());
		}
	}

	@Override
	public void registerFactory(DeviceType deviceType,
			DeviceHandlerFactory factory) {
		factories.put(deviceType, factory);
	}
}
