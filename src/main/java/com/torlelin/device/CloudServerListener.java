/*
 * Forwards cloud-server reservation and release events to DeviceBridgeManager, but only for
 * Android devices; events about servers being added or removed are ignored.
 */
package com.torlelin.device;

import com.torlelin.image.agent.cloudserver.CloudServerClient;

class CloudServerListener implements com.torlelin.image.agent.cloudserver.CloudServerListener {
    final DeviceBridgeManager manager;

    CloudServerListener(final DeviceBridgeManager manager) {
        this.manager = manager;
    }

    public void cloudServerAdded(final String id, final CloudServerClient client) {
    }

    public void cloudServerRemoved(final String id, final CloudServerClient client) {
    }

    public void cloudServerDeviceReserved(final DeviceInfo deviceInfo) {
        // Other device types stop here, so onDeviceReserved and onDeviceReleased only ever receive
        // Android DeviceInfo.
        if (deviceInfo.getDeviceType().equals(DeviceType.ANDROID)) {
            manager.onDeviceReserved(deviceInfo);
        }
    }

    public void cloudServerDeviceReleased(final DeviceInfo deviceInfo) {
        if (deviceInfo.getDeviceType().equals(DeviceType.ANDROID)) {
            manager.onDeviceReleased(deviceInfo);
        }
    }
}
