/*
 * Screen listener that ScreenListenerManager calls when a device connects or disconnects.
 */
package com.torlelin.device.screen;

import com.torlelin.device.Device;

public interface ScreenConnectionListener extends ScreenListener {
	void onConnectionChange(Device device, boolean connected);
}
