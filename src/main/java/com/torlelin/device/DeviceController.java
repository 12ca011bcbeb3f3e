package com.torlelin.device;

/**
 * A handler of one optional device ability (such as LOCATION) that a device registers for a
 * DeviceFeature.
 */
public interface DeviceController {
}
