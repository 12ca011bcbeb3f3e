/*
 * Runnable that reports one disconnected ADB device by wrapping its ddmlib IDevice in a
 * DdmAndroidDevice and passing it to DeviceBridgeManager's notifyDeviceRemoved. Any Throwable is
 * logged, so the thread running the task does not end.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;
import com.torlelin.device.android.DdmAndroidDevice;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.python.jline.internal.Log;

/**
 * Lombok creates a package-private constructor that takes statusSink and device in field order.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
class DeviceDisconnectTask implements Runnable {

    final AdbDeviceChangeListener statusSink;
    final IDevice device;

    @Override
    public void run() {
        try {
            DeviceBridgeManager._log.debug("Disconnect: " + device.getSerialNumber());
            DeviceBridgeManager.instance.notifyDeviceRemoved(new DdmAndroidDevice(device));
        } catch (Throwable e) {
            Log.error("Failed to set status on deviceConnected", e);
        }
    }
}
