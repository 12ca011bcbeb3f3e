package com.torlelin.device.remotedebug;

import com.torlelin.device.Device;

/**
 * Callback notified when a device enters or leaves iOS remote debug, together with its debug
 * mode.
 */
public interface RemoteDebugCallback {
	void onDeviceStarted(Device device, DebugMode mode);

	void onDeviceStopped(Device device, DebugMode mode);
}
