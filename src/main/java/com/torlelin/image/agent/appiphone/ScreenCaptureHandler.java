/*
 * Receives frames from the screenshot client and forwards them to the owner, raising the connected
 * state on the first frame after a disconnect.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.ios.screen.ScreenCapture;
import com.torlelin.device.screen.ScreenListenerManager;

import java.awt.image.BufferedImage;
import java.io.IOException;

class ScreenCaptureHandler implements com.torlelin.device.ios.screen.ScreenListener {
	final IosInjector owner;

	ScreenCaptureHandler(IosInjector owner) {
		this.owner = owner;
	}

	@Override
	public void newScreen(BufferedImage screen) {
		// Read once, so the null-frame and error branches check the same instance.
		ScreenCapture scrCap = owner.screenshotClient;
		try {
			if (screen != null) {
				owner.updateImage(false, screen);
				if (!owner.connected) {
					owner.connected = true;
					owner.appRunning = true;
					// A connection made through screenshots marks the agent as running and sets
					// the version to Integer.MAX_VALUE.
					owner.instrumentationVersion = Integer.MAX_VALUE;
					IosInjector._log.debug("Connect: " + owner.connected);
					ScreenListenerManager.INSTANCE.fireNewConectionEvent(owner.appiphoneDevice, true);
				}
			} else if (scrCap != null) {
				// A null frame counts as a disconnect only once capturing has stopped; the same
				// rule holds when updateImage throws.
				if (!scrCap.isCapturing()) {
					markDisconnected();
				}
			}
		} catch(IOException ex) {
			IosInjector._log.error("could not handle new screen capture", ex);
			if (scrCap != null && !scrCap.isCapturing()) {
				markDisconnected();
			}
		}
	}

	private void markDisconnected() {
		owner.connected = false;
		ScreenListenerManager.INSTANCE.fireNewConectionEvent(owner.appiphoneDevice, false);
	}
}
