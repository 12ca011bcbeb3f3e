/*
 * Passes cloud server device reservations and releases to IosDeviceDiscovery, but only for devices
 * of type IOS or IOS_APP. It ignores events that add or remove a server.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.cloudserver.CloudServerClient;

class CloudServerListener implements com.torlelin.image.agent.cloudserver.CloudServerListener {

	final IosDeviceDiscovery manager;

	CloudServerListener(IosDeviceDiscovery manager) {
		this.manager = manager;
	}

	@Override
	public void cloudServerAdded(String cloudServerName, CloudServerClient client) {
	}

	@Override
	public void cloudServerRemoved(String cloudServerName, CloudServerClient client) {
	}

	@Override
	public void cloudServerDeviceReserved(DeviceInfo deviceInfo) {
		// Reserving a matching device marks it Open or Ready in the device manager; releasing it
		// marks it Offline.
		if (deviceInfo.getDeviceType().equals(DeviceType.IOS_APP) ||
			deviceInfo.getDeviceType().equals(DeviceType.IOS)) {
			manager.markRemoteOpen(deviceInfo);
		}
	}

	@Override
	public void cloudServerDeviceReleased(DeviceInfo deviceInfo) {
		if (deviceInfo.getDeviceType().equals(DeviceType.IOS_APP) ||
				deviceInfo.getDeviceType().equals(DeviceType.IOS)) {
			manager.markRemoteOffline(deviceInfo);
		}
	}

}
