/*
 * Moves one finger of a multi-gesture to an element or point, passing the finger's index with the
 * target; no press or lift is made here.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;

class MultiMoveTo extends TouchPerformer {

    @Override
    protected void touchElement(ControllerInterface controller, String locator, String xpathLocator, int multiGestureIndex) {
        controller.multiTouchMove(locator, xpathLocator, 0, multiGestureIndex);
    }

    @Override
    protected void touchCoordinate(ControllerInterface controller, int x, int y, int multiGestureIndex) {
        controller.multiTouchMoveCoordinate(x, y, multiGestureIndex);
    }
}
