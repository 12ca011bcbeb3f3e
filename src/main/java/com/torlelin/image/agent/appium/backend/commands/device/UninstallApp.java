/*
 * Uninstalls the app whose identifier the first-param lookup returns. When that lookup gives null,
 * a bad-parameters exception is raised and the controller is never called.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class UninstallApp extends AbstractCommand {
    @Override
    protected void doExecute() {
        String bundleId = getFirstParam("bundleId", "appId"); // appId is accepted as an alternative name
        if (bundleId == null)
            throw STAppiumException.newBadParametersException(getCommandType(), "bundleId of AppId");
        controller.uninstall(bundleId);
    }
}
