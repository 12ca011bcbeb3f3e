/*
 * Names the kinds of cloud server monitoring tasks. Each constant carries a human-readable task
 * title, returned by getMName, and holds no other state or behavior.
 */
package com.torlelin.image.agent.cloudserver;

public enum  MonitorType {

    DeviceInfo("Monitor Cloud Server Devices Info"),
    ServerConfig("Monitor Cloud Server Configuration"),
    Applications("Monitor Cloud Server Applications"),
    LicenseExpiration("Monitor Cloud Server License Expiration"),
    LicenseAccess("Monitor Cloud Server License Access"),
    UserInfo("Monitor Cloud Server User Info"),
    NVProfile("Monitor Cloud Server NV Profiles"),
    SimCardInfo("Monitor Cloud Server Sim Cards Info"),
    DeviceInteraction("Update Device Interactions");

    String mName = null;
    MonitorType(String name) {
        mName = name;
    }
    public String getMName() {
        return mName;
    }
}
