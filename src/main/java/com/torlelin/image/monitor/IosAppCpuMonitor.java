/*
 * iOS CPU monitor. Its group and device type come from the iOS base, and it asks the device for
 * CPU data.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.Device;

public class IosAppCpuMonitor extends IosAppMonitor {

	public IosAppCpuMonitor(Device device, String version, DeviceIdProvider owner) {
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
