/*
 * Windows Phone memory monitor. It asks the device for memory data and formats it through the
 * device; MonitorManager groups it under "memory" and reads once per cycle for that group.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;

public class WindowsPhoneMemoryMonitor extends CommandMonitor {

	public WindowsPhoneMemoryMonitor(Device device, String version, DeviceIdProvider owner) {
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
	
	@Override
	public String group() {
		return "memory";
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.WP8;
	}

}
