/*
 * Sets the command result to whether the first bundleId parameter exactly matches an installed
 * application id on the device.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;

public class IsAppInstalled extends AbstractCommand {

    @Override
    protected void doExecute() {
        String bundleId = getFirstParam("bundleId");
        setResult(BrowserHelper.isInstalled(controller, bundleId));
    }
}
