/*
 * Shakes the device through the controller on iOS; on Android the command throws a not-implemented
 * exception.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class ShakeCommand extends PlatformCommand {
    @Override
    protected void executeAndroid() {
        throw STAppiumException.newNotImplementedException(this);
    }

    @Override
    protected void executeIOS() {
        controller.shake();
    }
}
