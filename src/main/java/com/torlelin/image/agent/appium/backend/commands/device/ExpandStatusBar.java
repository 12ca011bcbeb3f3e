/*
 * Expands the Android status bar by running an adb shell service call on the statusbar service
 * through the controller; on iOS it throws not implemented.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class ExpandStatusBar extends PlatformCommand {
    @Override
    protected void executeAndroid() {
        controller.run("adb shell service call statusbar 1");
    }

    @Override
    protected void executeIOS() {
        throw STAppiumException.newNotImplementedException(this);
    }
}
