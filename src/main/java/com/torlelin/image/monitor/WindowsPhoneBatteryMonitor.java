/*
 * Windows Phone battery monitor. It asks the device for battery data and formats it through the
 * device; MonitorManager groups it under "battery" and reads once per cycle for that group.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;

public class WindowsPhoneBatteryMonitor extends CommandMonitor {

	public WindowsPhoneBatteryMonitor(Device device, String version, DeviceIdProvider owner) {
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
		return DeviceType.WP8;
	}
}
