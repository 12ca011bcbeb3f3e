/*
 * Derives a device query, a platform name and a requested device name from a capability map when
 * constructed. The query is taken as written from a "deviceQuery" entry when present, otherwise
 * DeviceQueryBuilder builds it. The device name starts empty and is set later through its setter.
 */
package com.torlelin.image.agent.appium;

import java.util.Map;

public class DeviceIdentity {
    /**
     * Always replaced by the constructor.
     */
    private String deviceQuery = "";
    private String deviceName = "";
    private String specifiedDeviceName = "";

    private final String platformName;

    private String buildDeviceQuery(Map<String, Object> capabilitiesMap) {
        if (capabilitiesMap.containsKey(ExtraCapabilityNames.DEVICE_QUERY)) {
            return capabilitiesMap.get(ExtraCapabilityNames.DEVICE_QUERY).toString();
        } else {
            return DeviceQueryBuilder.toDeviceQuery(capabilitiesMap);
        }
    }

    public DeviceIdentity(Map<String, Object> capabilitiesMap) {
        deviceQuery = buildDeviceQuery(capabilitiesMap);

        Object platform = capabilitiesMap.get(CapabilityNames.PLATFORM_NAME);
        platformName = platform == null ? null : platform.toString();

        Object capByStDeviceName = capabilitiesMap.get(CapabilityNames.DEVICE_NAME);
        // With no deviceName entry this becomes null, not the empty string it was initialised to.
        specifiedDeviceName = capByStDeviceName == null ? null : capByStDeviceName.toString();
    }

    public String getDeviceQuery() {
        return deviceQuery;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isAndroid() {
        // Case-sensitive, so "android" does not match "Android"; a null platform gives false.
        return PlatformNames.ANDROID.equals(platformName);
    }

    public boolean isIOS() {
        return PlatformNames.IOS.equals(platformName);
    }

    public String getSpecifiedDeviceName() {
        return specifiedDeviceName;
    }

    public void setSpecifiedDeviceName(String specifiedDeviceName) {
        this.specifiedDeviceName = specifiedDeviceName;
    }
}
