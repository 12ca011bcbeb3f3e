/*
 * Named thread that runs the unauthorized-device check for one device, which keeps the "adb
 * devices" call off the shared executor thread that runs DeviceConnectedTask.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;

class DeviceBridgeInitThread extends Thread {
    final IDevice device;
    final DeviceConnectedTask task;

    DeviceBridgeInitThread(final DeviceConnectedTask task, final String name, final IDevice device) {
        super(name);
        this.task = task;
        this.device = device;
    }

    public void run() {
        task.listener.checkUnauthorizedDevices(device);
    }
}
