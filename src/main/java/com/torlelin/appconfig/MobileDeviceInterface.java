package com.torlelin.appconfig;

import com.torlelin.device.android.minicap.DeviceLifecycleConfig;
import com.torlelin.device.ios.automation.DeviceMatcher;

/**
 * Groups DeviceLifecycleConfig and DeviceMatcher into the type returned by getDeviceApi.
 */
public interface MobileDeviceInterface extends DeviceLifecycleConfig, DeviceMatcher {
}
