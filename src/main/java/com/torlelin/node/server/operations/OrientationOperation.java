package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.node.server.operations.data.OrientationCommandProperties;

/**
 * Handles "ORIENTATION", which either reports the orientation or sets it.
 */
public class OrientationOperation extends Operation {

    @Override
    public String getType() {
        return "ORIENTATION";
    }

    @Override
    public String operate(String data) {
        Device device = OperationManager.findDevice();
        device.resetState();
        OrientationCommandProperties properties = parseProperties(data, OrientationCommandProperties.class);

        if (properties.isQuery()) {
            // The reported orientation is taken from isLandscape(): true gives LANDSCAPE, false
            // gives PORTRAIT.
            String current = device.isLandscape() ? "LANDSCAPE" : "PORTRAIT";
            return "{\"orientation\":\"" + current + "\"}";
        } else {
            // Orientation changes are sent as special input strings through sendKeys.
            device.sendKeys(properties.isPortrait() ? "{portrait}" : "{landscape}", null, -1, false, 0, 0);
        }

        return null;

    }
}
