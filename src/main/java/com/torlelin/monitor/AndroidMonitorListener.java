/*
 * Screen-capture listener holding the AndroidDeviceMonitor that registers it in start and removes
 * it in stop.
 */
package com.torlelin.monitor;

import com.torlelin.device.screen.ScreenCaptureListener;
import com.torlelin.device.screen.ScreenFrame;

class AndroidMonitorListener implements ScreenCaptureListener {
	final AndroidDeviceMonitor monitor;

	AndroidMonitorListener(AndroidDeviceMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void handleNewScreenData(ScreenFrame screenData) {

	}
}
