/*
 * Puts the single touch down on an element or point without lifting it; the multi-gesture index is
 * ignored.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;

class Press extends TouchPerformer {
    @Override
    protected void touchElement(ControllerInterface controller, String locator, String xpathLocator, int multiGestureIndex) {
        controller.touchDown(locator, xpathLocator, 0);
    }

    @Override
    protected void touchCoordinate(ControllerInterface controller, int x, int y, int multiGestureIndex) {
        controller.touchDownCoordinate(x, y);
    }
}
