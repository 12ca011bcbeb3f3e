/*
 * Moves the single touch to an element or point without pressing or lifting; the multi-gesture
 * index is ignored.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;

class MoveTo extends TouchPerformer {

    @Override
    protected void touchElement(ControllerInterface controller, String locator, String xpathLocator, int multiGestureIndex) {
        controller.touchMove(locator, xpathLocator, 0);
    }

    @Override
    protected void touchCoordinate(ControllerInterface controller, int x, int y, int multiGestureIndex) {
        controller.touchMoveCoordinate(x, y);
    }
}
