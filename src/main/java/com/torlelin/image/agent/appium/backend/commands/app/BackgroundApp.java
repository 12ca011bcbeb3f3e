/*
 * Sends the app under test to the background by pressing Home, waits, then brings it back: on
 * Android either the browser or the configured launch target, on iOS the bundle id. Nothing
 * happens when the session has no matching app config.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.session2.CapabilityReader;

import java.util.concurrent.TimeUnit;

public class BackgroundApp extends PlatformCommand {

    private void backgroundAndRelaunch(String launchTarget) {
        int seconds = getInt("seconds");
        controller.deviceAction("Home");
        // With seconds zero or negative the app is left in the background and nothing is
        // relaunched.
        if (seconds > 0) {
            // Seconds become milliseconds for sleep, e.g. a seconds parameter of 3 gives a 3000 ms
            // wait before relaunch.
            Long value = TimeUnit.SECONDS.toMillis(seconds);
            controller.sleep(value.intValue());
            controller.launch(launchTarget, false, false);
        }
    }

    private void backgroundAndOpenBrowser() {
        int seconds = getInt("seconds");
        controller.deviceAction("Home");
        if (seconds > 0) {
            Long value = TimeUnit.SECONDS.toMillis(seconds);
            controller.sleep(value.intValue());
            BrowserHelper.launchBrowser(controller);
        }
    }

    @Override
    public void executeAndroid() {
        session.transform(CapabilityReader::getAppConfig).ifPresent(config -> {
            if (config.hasBrowser()) {
                backgroundAndOpenBrowser();
            } else {
                backgroundAndRelaunch(config.getLaunchTarget());
            }
        });
    }

    @Override
    public void executeIOS() {
        session.transform(CapabilityReader::getIosAppConfig).ifPresent(config -> backgroundAndRelaunch(config.bundleId));
    }
}
