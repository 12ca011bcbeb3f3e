/*
 * iOS memory monitor. Its group and device type come from the iOS base, and it asks the device for
 * memory data.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.Device;

public class IosAppMemoryMonitor extends IosAppMonitor {

	public IosAppMemoryMonitor(Device device, String version, DeviceIdProvider owner) {
		super(device, version, owner);
	}

	@Override
	public String getDataType() {
		return MEMORY_TYPE;
	}

	@Override
	public String getName() {
		return "memory";
	}
	
	@Override
	public String getDescription() {
		return "memory";
	}

}
