/*
 * Screen listener that ScreenListenerManager calls with each newly captured frame.
 */
package com.torlelin.device.screen;

public interface ScreenCaptureListener extends ScreenListener {
	void handleNewScreenData(ScreenFrame screen);
}
