/*
 * Base for iOS monitors. It fixes group "ios" and device type IOS_APP, and createMonitor also
 * picks these monitors for IOS devices.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;

public abstract class IosAppMonitor extends CommandMonitor {

	public IosAppMonitor(Device device, String version, DeviceIdProvider owner) {
		super(device, version, owner);
	}

	@Override
	public String group() {
		return "ios";
	}
	
	@Override
	public DeviceType getDeviceType() {
		return DeviceType.IOS_APP;
	}
}
