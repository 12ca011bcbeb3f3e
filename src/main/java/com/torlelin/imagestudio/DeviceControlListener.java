package com.torlelin.imagestudio;

/**
 * Receives the device control settings handed to a device (Device.setSettings).
 */
public interface DeviceControlListener {
}
