/*
 * Application action that clears the data of its package on the execution device.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

public class ClearApplicationDataAction extends ApplicationAction {

    private static final long serialVersionUID = -4121014188997900929L;

    public ClearApplicationDataAction(Device device, String application) {
        super(device, application);
        type = ActionType.ClearApplicationData;
    }

    @Override
    protected boolean internalExecute() {
        try {
            // A null package name fails without touching the device.
            if (packageName == null) {
                return false;
            }
            Device device = getDeviceForExecution();
            device.applicationClearData(packageName);
            return true;
        } catch (Exception exp) {
            exception = exp;
            return false;
        }
    }

    @Override
    public String getActionDescription() {
        return toString();
    }
}
