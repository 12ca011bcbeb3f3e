/*
 * Callbacks for device status changes, edits, additions, removals and stopped recordings, each
 * given the affected device.
 */
package com.torlelin.device;

public interface DeviceListener {
    void deviceStatusChange(Device device, DeviceStatus status);

    void deviceEdited(Device device);

    void deviceAdded(Device device);

    void deviceRemoved(Device device);

    void stopRecording(Device device);

}
