/*
 * Recent-apps step whose execution only waits for the stored device to be ready, and which reports
 * a fixed duration of 2800 ms.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

public class RecentAppsAction extends NoScreenDeviceAction {
    Device device;

    public RecentAppsAction(Device device) {
        super(device);
        this.device = device;
        type = ActionType.RecentApps;
    }

    @Override
    protected boolean internalExecute() {
        device.waitForReady();
        return true;
    }

    @Override
    public String getActionDescription() {
        return "Recent Apps";
    }

    @Override
    public int getDurationActionTime() {
        return 2800;
    }
}
