/*
 * Unlocks an Android device through the controller's "Unlock" device action; on iOS the command
 * throws a not-implemented exception.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class UnlockCommand extends PlatformCommand {
    @Override
    protected void executeAndroid() {
        controller.deviceAction("Unlock");
    }

    @Override
    protected void executeIOS() {
        throw STAppiumException.newNotImplementedException(this);
    }
}
