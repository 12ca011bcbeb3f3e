/*
 * iOS battery monitor. It shares the "ios" group with the other iOS monitors, so MonitorManager
 * may record a value that another iOS monitor read.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.Device;

public class IosAppBatteryMonitor extends IosAppMonitor {
	
	public static final String BATTERY_INFO_TYPE = "batteryinfo";

	public IosAppBatteryMonitor(Device device, String version, DeviceIdProvider owner) {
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
}
