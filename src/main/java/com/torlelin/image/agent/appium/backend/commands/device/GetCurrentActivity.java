/*
 * Returns the current Android activity, read from the "Current Activity" entry of the controller's
 * application-name map. A missing entry gives an empty string, and iOS throws not implemented.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class GetCurrentActivity extends PlatformCommand {
    @Override
    protected void executeAndroid() {
        Object activity = controller.getCurrentApplicationName().get("Current Activity");
        setResult(activity == null ? "" : activity.toString());
    }

    @Override
    protected void executeIOS() {
        throw STAppiumException.newNotImplementedException(this);
    }
}
