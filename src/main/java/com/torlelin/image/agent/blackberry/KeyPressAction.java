/*
 * On each action event, it does nothing when the device has no device object. Otherwise it records
 * screenId with the device's screen listener, if one exists, and presses key through the device
 * connection only if that connection reports it as an arrow key.
 */
package com.torlelin.image.agent.blackberry;

import java.awt.event.ActionEvent;

/**
 * Presses this action's key on the device when it is an arrow key.
 */
public class KeyPressAction extends KeyPressListener {

    public KeyPressAction(BlackBerryFrame device, int screenId, int keyCode) {
        super(device, screenId, keyCode);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (device.getDevice() == null)
            return;

        if (device.getScreenListener() != null)
            device.getScreenListener().recordKey(screenId, null);

        // Modifiers are always 0, so the arrow press never carries shift or any other modifier.
        int modifiers = 0;
        BlackBerryRemoteDevice blackBerryDevice = device.getDevice().getConnection();
        if (blackBerryDevice.isArrowKey(key))
            blackBerryDevice.pressArrowKey(key, modifiers);
    }
}
