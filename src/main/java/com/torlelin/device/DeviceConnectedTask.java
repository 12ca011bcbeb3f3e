/*
 * Runs on the shared executor when adb reports a connection. It starts a separate thread for the
 * unauthorized check, reports the device as added with the listener's address, then refreshes adb
 * port forwarding. Any throwable is caught and logged, so the executor thread keeps serving later
 * tasks.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;
import com.torlelin.device.android.DdmAndroidDevice;

import org.python.jline.internal.Log;

class DeviceConnectedTask implements Runnable {
    final IDevice device;
    final AdbDeviceChangeListener listener;

    DeviceConnectedTask(final AdbDeviceChangeListener listener, final IDevice device) {
        this.listener = listener;
        this.device = device;
    }

    public void run() {
        try {
            DeviceBridgeManager._log.debug("Connect: " + device.getSerialNumber() + " online: " + device
                    .isOnline());
            new DeviceBridgeInitThread(this, "Init ADB Bridge", device).start();
            // Reads the static instance field directly; getInstanceWithTimeout assigns it before
            // it registers the first change listener.
            DeviceBridgeManager.instance.notifyDeviceAdded(new DdmAndroidDevice(device), listener.address);
            DeviceBridgeManager.getInstance().forwardAdbPorts(-1);
        } catch (Throwable e) {
            Log.error("Failed to set status on deviceConnected", e);
        }
    }
}
