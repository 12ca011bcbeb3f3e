/*
 * Passes cloud-server reservation events on to WPDeviceManager: a reserved WP8 device is brought
 * online, and a released WP8 device is taken offline. Devices of any other type are ignored.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerListener;

class WPCloudServerListener implements CloudServerListener {
	final WPDeviceManager deviceManager;
	
	WPCloudServerListener(WPDeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}
	
	/**
	 * Adding or removing a server needs no action here; only device reservation and release
	 * matter.
	 */
	@Override
	public void cloudServerAdded(String host, CloudServerClient cloudServer) {}
	
	@Override
	public void cloudServerRemoved(String host, CloudServerClient cloudServer) {}
	
	@Override
	public void cloudServerDeviceReserved(DeviceInfo deviceInfo) {
		if (deviceInfo.getDeviceType().equals(DeviceType.WP8)) {
			deviceManager.bringOnline(deviceInfo);
		}
	}

	@Override
	public void cloudServerDeviceReleased(DeviceInfo deviceInfo) {
		if (deviceInfo.getDeviceType().equals(DeviceType.WP8)) {
			deviceManager.takeOffline(deviceInfo);
		}
	}	
}
