/*
 * Puts one finger of a multi-gesture down on an element or point and leaves it down; lifting is
 * left to a later release action.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;

class MultiPress extends TouchPerformer {

    @Override
    protected void touchElement(ControllerInterface controller, String locator, String xpathLocator, int multiGestureIndex) {
        controller.multiTouchDown(locator, xpathLocator, 0, multiGestureIndex);
    }

    @Override
    protected void touchCoordinate(ControllerInterface controller, int x, int y, int multiGestureIndex) {
        controller.multiTouchDownCoordinate(x, y, multiGestureIndex);
    }
}
