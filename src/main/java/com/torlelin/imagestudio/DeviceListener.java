/*
 * Callback for objects that react when a device, identified by an ID string, disconnects.
 */
package com.torlelin.imagestudio;

public interface DeviceListener {
    void onDeviceDisconnected(String deviceId);
}
