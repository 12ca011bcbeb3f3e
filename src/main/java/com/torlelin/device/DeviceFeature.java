/*
 * Features a device can report through Device.supports: location and alert handling.
 */
package com.torlelin.device;

public enum DeviceFeature {
    LOCATION,
    ALERT_HANDLING
}
