package com.torlelin.device;

/**
 * Root of the device descriptions (DeviceInfo, Simulator): holds the serial number (UDID) that
 * identifies the device.
 */
public abstract class DeviceBase {

    protected String serialNumber = null;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
