/*
 * Callback for a timed wait, taking the controller, duration and finger index.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;

@FunctionalInterface
public interface WaitAction {
    void accept(ControllerInterface controllerInterface, int duration, int multiGestureIndex);
}
