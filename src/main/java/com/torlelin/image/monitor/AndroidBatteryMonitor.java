/*
 * Android battery monitor. It asks the device for battery data and has its own "battery" group, so
 * MonitorManager reads one value per cycle and records it on each monitor in that group.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;

public class AndroidBatteryMonitor extends CommandMonitor {

	public AndroidBatteryMonitor(Device device, String version, DeviceIdProvider owner) {
		super(device, version, owner);
	}

	@Override
	public String getDataType() {
		return BATTERY_TYPE;
	}

	@Override
	public String getName() {
		return "battery";
	}
	
	@Override
	public String getDescription() {
		return "battery";
	}
	
	@Override
	public String group() {
		return "battery";
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.ANDROID;
	}
}
