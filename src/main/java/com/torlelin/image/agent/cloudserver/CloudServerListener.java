/*
 * Callbacks for cloud servers being added or removed, keyed by host and port, and for devices
 * being reserved or released.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.device.DeviceInfo;

public interface CloudServerListener {
    void cloudServerAdded(String cloudServerHostAndPort, CloudServerClient cloudServerClient);
    void cloudServerRemoved(String cloudServerHostAndPort, CloudServerClient cloudServerClient);
    void cloudServerDeviceReserved(DeviceInfo pDeviceInfo);
    void cloudServerDeviceReleased(DeviceInfo pDeviceInfo);
}
