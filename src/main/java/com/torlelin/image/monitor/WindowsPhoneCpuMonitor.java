/*
 * Windows Phone CPU monitor. It asks the device for CPU data and formats it through the device;
 * MonitorManager groups it under "cpu" and reads once per cycle for that group.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;

public class WindowsPhoneCpuMonitor extends CommandMonitor {

	public WindowsPhoneCpuMonitor(Device device, String version, DeviceIdProvider owner) {
		super(device, version, owner);
	}

	@Override
	public String getDataType() {
		return CPU_TYPE;
	}

	@Override
	public String getName() {
		return "cpu";
	}
	
	@Override
	public String getDescription() {
		return "cpu";
	}
	
	@Override
	public String group() {
		return "cpu";
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.WP8;
	}

}
