/*
 * Plays a long press on one finger: touch down on an element or point, hold for the action's
 * duration, then lift. The action is stored by perform so the touch callbacks can read its
 * duration.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;

class LongPress extends TouchPerformer {

    /**
     * Hold time passed to controller.sleep when the action has no duration option.
     */
    private static final int DEFAULT_DURATION = 2000;
    private TouchAction touchAction;

    @Override
    public void perform(ControllerInterface controller, TouchAction touchAction, CommandFactory commandFactory, int index) {
        this.touchAction = touchAction;
        super.perform(controller, touchAction, commandFactory, index);
    }

    @Override
    protected void touchElement(ControllerInterface controller, String locator, String xpathLocator, int multiGestureIndex) {
        controller.touchDown(locator, xpathLocator, 0);
        controller.sleep(touchAction.getDuration(DEFAULT_DURATION));
        controller.touchUp();
    }

    @Override
    protected void touchCoordinate(ControllerInterface controller, int x, int y, int multiGestureIndex) {
        controller.touchDownCoordinate(x, y);
        controller.sleep(touchAction.getDuration(DEFAULT_DURATION));
        controller.touchUp();
    }
}
