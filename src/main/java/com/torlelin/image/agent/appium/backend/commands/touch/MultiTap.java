/*
 * Taps with one finger of a multi-gesture as down, short wait, up, always using the fixed wait
 * below rather than any duration in the action.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;

class MultiTap extends TouchPerformer {

    /**
     * Fixed hold between down and up, passed to multiWait for every tap.
     */
    private static final int TAP_WAIT_MS = 200;

    @Override
    protected void touchElement(ControllerInterface controller, String locator, String xpathLocator, int multiGestureIndex) {
        controller.multiTouchDown(locator, xpathLocator, 0, multiGestureIndex);
        controller.multiWait(TAP_WAIT_MS, multiGestureIndex);
        controller.multiTouchUp(multiGestureIndex);
    }

    @Override
    protected void touchCoordinate(ControllerInterface controller, int x, int y, int multiGestureIndex) {
        controller.multiTouchDownCoordinate(x, y, multiGestureIndex);
        controller.multiWait(TAP_WAIT_MS, multiGestureIndex);
        controller.multiTouchUp(multiGestureIndex);
    }
}
