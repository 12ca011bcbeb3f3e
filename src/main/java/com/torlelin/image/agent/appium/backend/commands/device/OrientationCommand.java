/*
 * Rotates the device to landscape or portrait, as named by the command's "orientation" parameter.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class OrientationCommand extends AbstractCommand {

    /**
     * Matching ignores case, so "LANDSCAPE" or "Portrait" both work; any other value, null
     * included, throws a bad-parameters exception and no device action runs.
     */
    public static void setOrientation(ControllerInterface controller, String orientation) {
        if ("landscape".equalsIgnoreCase(orientation)) {
            controller.deviceAction("Landscape");
        } else if ("portrait".equalsIgnoreCase(orientation)) {
            controller.deviceAction("Portrait");
        } else {
            throw STAppiumException.newBadParametersException(String.format("Invalid orientation='%s' . Only 'landscape' and 'portrait' are valid", orientation));
        }
    }

    @Override
    protected void doExecute() {
        // Only the first value of the "orientation" parameter is used.
        setOrientation(controller, getFirstParam("orientation"));
    }
}
