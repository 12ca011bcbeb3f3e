/*
 * Android memory monitor. It asks the device for memory data and has its own "memory" group, so
 * MonitorManager reads one value per cycle and records it on each monitor in that group.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;

public class AndroidMemoryMonitor extends CommandMonitor {

	public AndroidMemoryMonitor(Device device, String version, DeviceIdProvider owner) {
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
		return DeviceType.ANDROID;
	}

}
