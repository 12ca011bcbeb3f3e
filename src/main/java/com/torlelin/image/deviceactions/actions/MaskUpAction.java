/*
 * Input action recorded for a mask release at a point; executing it on a device does nothing and
 * reports false. Its description reads the execution device's name directly, without the serial
 * fallback used by DeviceAction.toString.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.InputEvent;

public class MaskUpAction extends InputAction implements ActionData {

    public MaskUpAction(Device device, InputEvent mouseEvent, Point p) {
        super(device, mouseEvent, p);
        this.type = ActionType.MaskUp;
    }

    @Override
    public boolean internalExecute(Device device) {
        return false;
    }

    @Override
    public String toString() {
        String str = "DeviceAction: " + type + "\n";
        str += "\tID = " + ID + "\n";
        str += "\tDevice = " + getDeviceForExecution().getDeviceInfo().getName() + "\n";
        return str;
    }

}
