/*
 * Device listener that stops the active remote debug session once the debugged device leaves a
 * usable state; added, removed, edited and recording events are ignored.
 */
package com.torlelin.device.remotedebug;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceStatus;

final class DebugDeviceListener implements DeviceListener {
    @Override
    public void deviceEdited(Device aDevice) {

    }

    @Override
    public void deviceStatusChange(Device device, DeviceStatus aState) {
        if (device == null) {
            return;
        }
        // A status change to anything other than Ready or Open on the debugged device, matched by
        // serial number, stops the session; changes on other devices do nothing.
        if (RemoteDebugManager.getInstance().isDeviceDebugged(device) && !RemoteDebugManager.isDeviceReady(device)) {
            RemoteDebugManager.getInstance().stopDebug();
        }
    }

    @Override
    public void deviceAdded(Device aDevice) {

    }

    @Override
    public void deviceRemoved(Device aDevice) {

    }

    @Override
    public void stopRecording(Device aDevice) {

    }
}
