/*
 * Background thread, started by ScreenListenerManager only for Device instances, that calls
 * releaseResources and then reports the device connected; if either step throws, it reports it
 * disconnected and logs a warning.
 */
package com.torlelin.device.screen;

import com.torlelin.device.Device;
import com.torlelin.image.DeviceControl;

class ScreenReaderThread extends Thread {

	final DeviceControl device;
	final ScreenListenerManager manager;

	ScreenReaderThread(ScreenListenerManager manager, String name, DeviceControl device) {
		super(name);
		this.manager = manager;
		this.device = device;
	}

	@Override
	public void run() {
		try {
			((Device)device).releaseResources();
			manager.fireNewConectionEvent((Device) device, true);
		} catch (Exception e) {
			manager.fireNewConectionEvent((Device) device, false);
			ScreenListenerManager.log.warn("Failed to start screen reader for device: " + device);
		}

	}

}
