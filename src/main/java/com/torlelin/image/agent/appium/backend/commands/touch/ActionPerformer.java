/*
 * Declares an abstract perform step taking a controller, a touch action, a command factory and a
 * multi-gesture index.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;

abstract class ActionPerformer {

    abstract void perform(ControllerInterface controller, TouchAction action, CommandFactory factory, int multiGestureIndex);
}
