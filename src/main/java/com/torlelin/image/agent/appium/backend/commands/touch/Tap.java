/*
 * Taps the single touch once on an element or point through the controller's click calls, ignoring
 * the multi-gesture index.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;

public class Tap extends TouchPerformer {

    @Override
    protected void touchElement(ControllerInterface controller, String locator, String xpathLocator, int multiGestureIndex) {
        controller.click(locator, xpathLocator, 0, 1);
    }

    @Override
    protected void touchCoordinate(ControllerInterface controller, int x, int y, int multiGestureIndex) {
        controller.clickCoordinate(x, y, 1);
    }
}
