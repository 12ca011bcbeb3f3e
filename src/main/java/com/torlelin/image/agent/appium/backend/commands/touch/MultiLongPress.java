/*
 * Plays a long press for one finger of a multi-gesture: down on an element or point, wait, then
 * up, each call tagged with the finger's index. perform stores the action first because the touch
 * callbacks need its duration option.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;

class MultiLongPress extends TouchPerformer {

    /**
     * Wait used when the action carries no duration option.
     */
    private static final int DEFAULT_DURATION = 2000;
    /**
     * Set on each perform call and read by the callbacks, so one shared instance holds the last
     * action performed.
     */
    private TouchAction selfTouchAction;

    @Override
    public void perform(ControllerInterface controller, TouchAction touchAction, CommandFactory commandFactory, int index) {
        this.selfTouchAction = touchAction;
        super.perform(controller, touchAction, commandFactory, index);

    }

    @Override
    protected void touchElement(ControllerInterface controller, String locator, String xpathLocator, int multiGestureIndex) {
        controller.multiTouchDown(locator, xpathLocator, 0, multiGestureIndex);
        controller.multiWait(selfTouchAction.getDuration(DEFAULT_DURATION), multiGestureIndex);
        controller.multiTouchUp(multiGestureIndex);
    }

    @Override
    protected void touchCoordinate(ControllerInterface controller, int x, int y, int multiGestureIndex) {
        controller.multiTouchDownCoordinate(x, y, multiGestureIndex);
        controller.multiWait(selfTouchAction.getDuration(DEFAULT_DURATION), multiGestureIndex);
        controller.multiTouchUp(multiGestureIndex);
    }
}
