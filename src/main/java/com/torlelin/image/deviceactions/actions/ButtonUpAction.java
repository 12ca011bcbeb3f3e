/*
 * Atomic action that releases a hardware key through the device's reporter when executed. An
 * exception from the reporter becomes a false result instead of being thrown.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.image.agent.HardwareKey;

import java.awt.event.InputEvent;

public class ButtonUpAction extends ButtonEventAction {
    private static final long serialVersionUID = -2101236227148992480L;

    public ButtonUpAction(Device device, HardwareKey key, InputEvent mouseEvent) {
        super(device, key, mouseEvent);
        type = ActionType.ButtonUp;
    }

    @Override
    public boolean internalExecute(Device device) {
        try {
            return device.getReporter().buttonUp(button);
        } catch (Exception exp) {
            return false;
        }
    }
}
