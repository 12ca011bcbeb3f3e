/*
 * Listens for device events on behalf of the recording controller and acts only on stop-recording
 * requests: if a script recording is active and the device matches the controller's current
 * device, it stops that recording.
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceStatus;

import imagestudio.scriptbuilder.ScriptBuilder;

class DeviceStatusListener implements DeviceListener {
	final RecordingController controller;

	DeviceStatusListener(RecordingController controller) {
		this.controller = controller;
	}

	@Override
	public void deviceStatusChange(Device dev, DeviceStatus status) {
		
	}

	@Override
	public void deviceAdded(Device dev) {
		
	}

	@Override
	public void deviceRemoved(Device dev) {
		
	}

	@Override
	public void deviceEdited(Device dev) {
		
	}

	@Override
	public void stopRecording(Device device) {
		AbstractDevice currentDevice = controller.getCurrentDevice();
		// Devices are matched by the name in their device info, not by identity, so a different
		// Device object with the same name still stops the recording.
		if ((device != null && currentDevice != null)
				&& ScriptBuilder.getInstance().isRecording()
				&& device.getDeviceInfo().getName()
						.equals(currentDevice.getDeviceInfo().getName())) {

			ScriptBuilder.getInstance().stopRecording();
		}
		
	}
}
