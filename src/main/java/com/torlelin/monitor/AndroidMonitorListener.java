package com.torlelin.monitor;

import com.torlelin.device.screen.ScreenCaptureListener;
import com.torlelin.device.screen.ScreenData2;

/**
 * Receives screen data for one Android monitor; incoming data is ignored.
 */
class AndroidMonitorListener implements ScreenCaptureListener {
	final AndroidDeviceMonitor monitor;

	AndroidMonitorListener(AndroidDeviceMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void handleNewScreenData(ScreenData2 screenData) {

	}
}
