/*
 * Presses the power key through the controller. On iOS it then waits for the "seconds" parameter,
 * converted to milliseconds (3 becomes 3000), and sends an Unlock action.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

import java.util.concurrent.TimeUnit;

public class PressPower extends PlatformCommand {

    @Override
    protected void executeAndroid() {
        controller.deviceAction("Power");
    }

    @Override
    protected void executeIOS() {
        controller.deviceAction("Power");
        Long millis = TimeUnit.SECONDS.toMillis(getInt("seconds"));
        controller.sleep(millis.intValue());
        controller.deviceAction("Unlock");
    }
}
