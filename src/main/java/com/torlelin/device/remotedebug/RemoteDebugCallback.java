package com.torlelin.device.remotedebug;

import com.torlelin.device.Device;

/**
 * Callback notified when a device enters or leaves iOS remote debug, together with its product
 * info.
 */
public interface RemoteDebugCallback {
	void onDeviceStarted(Device device, IosProductInfo productInfo);

	void onDeviceStopped(Device device, IosProductInfo productInfo);
}
