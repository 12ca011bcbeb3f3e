/*
 * Restarts the configured app by closing it, clearing its data and, for fullReset with an app
 * path, reinstalling it, then launching it again; Android browser sessions reset the browser
 * instead.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.session2.CapabilityReader;

import java.util.Optional;

public class RestartApp extends PlatformCommand {

    @Override
    protected void executeAndroid() {
        session.transform(CapabilityReader::getAppConfig).ifPresent(config -> {
            if (config.hasBrowser()) {
                BrowserHelper.resetBrowser(controller);
            } else {
                resetApp(config.packageName, config.fullReset, config.app);
                controller.launch(config.getLaunchTarget(), false, true);
            }
        });
    }

    @Override
    protected void executeIOS() {
        session.transform(CapabilityReader::getIosAppConfig).ifPresent(config -> {
            resetApp(config.bundleId, config.fullReset, config.app);
            controller.launch(config.bundleId, false, true);
        });
    }

    @SuppressWarnings("Duplicates")
    private void resetApp(String appId, boolean fullReset, Optional<String> app) {
        // Close and clear run first so the app starts from empty data; the reinstall happens only
        // when fullReset is set and an app path exists, because install needs that path.
        controller.applicationClose(appId);
        controller.applicationClearData(appId);
        if (fullReset && app.isPresent()) {
            controller.uninstall(appId);
            controller.install(app.get(), false, false);
        }
    }
}
