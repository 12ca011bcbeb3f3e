/*
 * Forwards screen-manager callbacks to its AbstractScreenStream: connection changes set the
 * connected flag before the hook runs.
 */
package com.torlelin.device.screen;

import com.torlelin.device.Device;

final class ScreenEventHandler implements ScreenCaptureListener,
		ScreenConnectionListener {

	final AbstractScreenStream view;

	ScreenEventHandler(AbstractScreenStream view) {
		this.view = view;
	}

	@Override
	public void onConnectionChange(Device device, boolean connected) {
		view.connected = connected;
		view.onConnectionChange(connected);
	}

	@Override
	public void handleNewScreenData(ScreenFrame data) {
		// Unforced, so frames that arrive while streaming is disabled are dropped.
		view.updateScreen(data, false);
	}
}
