package com.torlelin.appconfig;

import com.torlelin.device.android.minicap.DeviceConfig2;
import com.torlelin.device.ios.automation.DeviceMatcher;

/**
 * Groups DeviceConfig2 and DeviceMatcher into the type returned by getDeviceApi.
 */
public interface MobileDeviceInterface extends DeviceConfig2, DeviceMatcher {
}
