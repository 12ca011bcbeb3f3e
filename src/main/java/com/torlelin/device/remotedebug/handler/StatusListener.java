/*
 * Handles device events for remote debug. A removed device is dropped from Appium or debug
 * forwarding, whichever it is registered for. Status changes of Android devices are passed by
 * serial to the forwarder handler. Other events are ignored.
 */
package com.torlelin.device.remotedebug.handler;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;

import daemon.android.ADBForwarderHandler;

final class StatusListener implements DeviceListener {
	@Override
	public void deviceEdited(Device device) {
	}

	@Override
	public void deviceAdded(Device device) {
	}

	@Override
	public void deviceRemoved(Device device) {
		// Checking the purpose first picks the removal path that will actually find the device's
		// entry.
		if (RemoteDebugManager.getInstance().isAppiumDevice(device)) {
			RemoteDebugManager.getInstance().removeAppiumDevice(device);
		} else if (RemoteDebugManager.getInstance().isDebugDevice(device)) {
			RemoteDebugManager.getInstance().removeDebugDevice(device);
		}
	}

	@Override
	public void stopRecording(Device device) {
	}

	@Override
	public void deviceStatusChange(Device device, DeviceStatus newStatus) {

		if ((device != null) && device.getDeviceInfo().getDeviceType() == DeviceType.ANDROID) {
			ADBForwarderHandler.getInstance().updateStatus(device.getDeviceInfo().getSerialNumber(),
					newStatus.toString());
		}
	}
}
