/*
 * Closes the app named in the session capabilities: on Android a browser session has its browser
 * data cleared and the browser closed instead, otherwise the package is closed; on iOS the bundle
 * id is closed.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.session2.CapabilityReader;

public class CloseApp extends PlatformCommand {

    @Override
    protected void executeAndroid() {
        session.transform(CapabilityReader::getAppConfig).ifPresent(app -> {
            if (app.hasBrowser()) {
                BrowserHelper.clearBrowserData(controller);
            } else {
                controller.applicationClose(app.packageName);
            }
        });
    }

    @Override
    protected void executeIOS() {
        session.transform(CapabilityReader::getIosAppConfig)
            .ifPresent(app -> controller.applicationClose(app.bundleId));
    }
}
