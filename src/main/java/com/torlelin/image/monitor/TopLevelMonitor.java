/*
 * Base for Android monitors that share the "top" group, so MonitorManager reads one value per
 * cycle and hands it to every such monitor.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;

public abstract class TopLevelMonitor extends CommandMonitor {

	public TopLevelMonitor(Device device, String version, DeviceIdProvider owner) {
		super(device, version, owner);
	}

	@Override
	public String group() {
		return "top";
	}
	
	@Override
	public DeviceType getDeviceType() {
		return DeviceType.ANDROID;
	}

}
