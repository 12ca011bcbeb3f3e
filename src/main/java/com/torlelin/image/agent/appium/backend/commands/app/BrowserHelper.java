/*
 * Static helpers used by the app commands to check installed packages and to launch, clear or
 * reset the Android browser through shell and controller calls.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.ControllerInterface;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public class BrowserHelper {

    public static boolean isInstalled(ControllerInterface controller, String appId) {
        Objects.requireNonNull(controller, "controller cannot be null");
        Objects.requireNonNull(appId, "app Id cannot be null");
        // The installed list is read from the textArray entry of the controller result; a missing
        // entry makes the check return false.
        final String[] applications = (String[]) controller.getInstalledApplications().get("textArray");

        return Optional
            .ofNullable(applications)
            .map(Arrays::stream)
            .map(stream -> stream.anyMatch(app -> app.trim().equals(appId)))
            .orElse(Boolean.FALSE);
    }

    static void launchBrowser(ControllerInterface controller) {
        // am start -a android.intent.action.MAIN -n com.android.chrome/com.google.android.apps.chrome.Main
        controller.run("am start -a android.intent.action.MAIN -n com.android.chrome/com.google.android.apps.chrome.Main");
    }

    static void clearBrowserData(ControllerInterface controller) {
        // Data is cleared before the app is closed; resetBrowser then relaunches it.
        controller.applicationClearData("com.android.chrome");
        controller.applicationClose("com.android.chrome");
    }

    static void resetBrowser(ControllerInterface controller) {
        clearBrowserData(controller);
        launchBrowser(controller);
    }
}
