/*
 * Adapts a Controller to ElementFinder by asking it whether a zone's element appears within the
 * timeout.
 */
package com.torlelin.image.agent;

import java.awt.Rectangle;

import com.torlelin.device.dump.CodeLocatable;

class ControllerElementFinder implements ElementFinder {

    final Controller controller;

    ControllerElementFinder(final Controller controller) {
        this.controller = controller;
    }

    @Override
    public boolean find(String zone, String element, int timeoutSec, Rectangle containerArea, CodeLocatable code) {
        // containerArea is ignored here, and the constant true goes straight to the controller.
        return controller.isElementFoundInt(zone, element, timeoutSec, true, code);
    }

}
