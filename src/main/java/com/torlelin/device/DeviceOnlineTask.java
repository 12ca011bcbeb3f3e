/*
 * Runs on the shared executor for each adb change event. It reports the device as added only when
 * the device is online and already exposes its release-version property, so a change that fires
 * before the properties arrive is not reported. Every change is logged, and any throwable is
 * caught so later tasks still run.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;
import com.torlelin.device.android.AndroidProp;
import com.torlelin.device.android.DdmAndroidDevice;

import org.python.jline.internal.Log;

class DeviceOnlineTask implements Runnable {
    final IDevice device;
    final AdbDeviceChangeListener listener;

    DeviceOnlineTask(final AdbDeviceChangeListener listener, final IDevice device) {
        this.listener = listener;
        this.device = device;
    }

    public void run() {
        try {
            if (device == null) {
                return;
            }
            if (device.isOnline()
                    && device.getProperty(AndroidProp.VERSION_RELEASE.get()) != null) {
                DeviceBridgeManager.instance.notifyDeviceAdded(new DdmAndroidDevice(device), listener.address);
            }
            DeviceBridgeManager._log.debug("Change: " + device.getSerialNumber() + " online: " + device
                    .isOnline());
        } catch (Throwable e) {
            Log.error("Failed to set status on deviceConnected", e);
        }
    }
}
