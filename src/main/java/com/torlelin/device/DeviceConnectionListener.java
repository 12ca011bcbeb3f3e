/*
 * Callback pair receiving an iOS usbmux device when it connects or disconnects.
 */
package com.torlelin.device;

import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;

public interface DeviceConnectionListener {

    void deviceConnected(IosUsbmuxDevice device);

    void deviceDisconnected(IosUsbmuxDevice device);
}
