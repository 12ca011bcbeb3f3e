/*
 * Installs the app found at the first appPath parameter, passing false for both install flags.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;

public class InstallApp extends AbstractCommand {

    @Override
    protected void doExecute() {
        String app = getFirstParam("appPath");
        controller.install(app, false, false);
    }
}
