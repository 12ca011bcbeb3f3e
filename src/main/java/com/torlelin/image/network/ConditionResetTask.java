/*
 * Timer callback scheduled by NetworkConditions for a delayed condition. When it fires, it calls
 * resetNetworkConditions for its serial number and device name on the timer's thread.
 */
package com.torlelin.image.network;

import java.util.TimerTask;

class ConditionResetTask extends TimerTask {

    final String serialNumber;
    final String deviceName;
    final NetworkConditions owner;

    ConditionResetTask(NetworkConditions owner, String serialNumber, String deviceName) {
        this.owner = owner;
        this.serialNumber = serialNumber;
        this.deviceName = deviceName;
    }

    @Override
    public void run() {
        owner.resetNetworkConditions(serialNumber, deviceName);
    }

}
