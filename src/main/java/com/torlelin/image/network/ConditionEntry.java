/*
 * Holds what NetworkConditions needs to reapply or cancel a condition: the device IP, the full
 * device name, the profile name and the reset task. Entries made for an immediate apply carry a
 * null task. Delayed ones carry the scheduled ConditionResetTask, which applyConditions cancels
 * when the entry is replaced.
 */
package com.torlelin.image.network;

import java.util.TimerTask;

class ConditionEntry {

    String ipAddress;
    String deviceName;
    String profileName;
    TimerTask resetTask;
    final NetworkConditions owner;

    public ConditionEntry(NetworkConditions owner,
                          String ipAddress,
                          String deviceName,
                          String profileName,
                          TimerTask resetTask) {
        this.owner = owner;
        this.ipAddress = ipAddress;
        this.deviceName = deviceName;
        this.profileName = profileName;
        this.resetTask = resetTask;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getProfileName() {
        return profileName;
    }

    public TimerTask getResetTask() {
        return resetTask;
    }
}
