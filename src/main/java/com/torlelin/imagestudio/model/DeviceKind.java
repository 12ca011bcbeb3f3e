/*
 * Enumerates device kinds, each tied to a fixed DeviceType. getDeviceType returns that DeviceType.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.device.DeviceType;

public enum DeviceKind {
	UNKNOWN(DeviceType.UNKNOWN),
	IPHONE(DeviceType.IOS),
	ANDROID(DeviceType.ANDROID),
	BB(DeviceType.BB),
	WINDOWS_PHONE(DeviceType.WP8);

    private final DeviceType deviceType;

    private DeviceKind(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}
