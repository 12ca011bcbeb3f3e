/*
 * Maps each device or app property to the dotted key it is written as; toString returns that key,
 * so DEVICE_SCREEN_SIZE prints as device.screenSize rather than as the constant name.
 */
package com.torlelin.deviceprop;

public enum DeviceProperty {
    DEVICE_NAME("device.name"),
    DEVICE_MANUFACTURE("device.manufacture"),
    DEVICE_MODEL("device.model"),
    DEVICE_OS("device.os"),
    DEVICE_SCREEN_SIZE("device.screenSize"),
    DEVICE_SERIAL_NUMBER("device.serialNumber"),
    DEVICE_MAJOR_VERSION("device.majorVersion"),

    APPLICATION_VERSION("app.version"),
    BUNDLE_ID("bundleId"),
    START_TIME("startTime");

    String propName;

    private DeviceProperty(String propName)
    {

        this.propName = propName;
    }

    @Override
    public String toString()
    {
        return propName;
    }
}
