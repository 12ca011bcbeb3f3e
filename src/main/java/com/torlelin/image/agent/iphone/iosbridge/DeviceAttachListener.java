/*
 * Callback that receives DeviceAttachEvent notifications when a device attaches or detaches.
 */
package com.torlelin.image.agent.iphone.iosbridge;

public interface DeviceAttachListener {

	void onDeviceAttached(DeviceAttachEvent event);
}
