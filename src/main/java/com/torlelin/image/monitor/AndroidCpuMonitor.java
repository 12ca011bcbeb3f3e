/*
 * Android CPU monitor. It inherits the shared "top" group and the Android device type from its
 * base, and asks the device for CPU data.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.Device;

public class AndroidCpuMonitor extends TopLevelMonitor {

	public AndroidCpuMonitor(Device device, String version, DeviceIdProvider owner) {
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

}
