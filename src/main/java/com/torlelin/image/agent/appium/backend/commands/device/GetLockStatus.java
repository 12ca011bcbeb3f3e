/*
 * Decides whether an Android device is locked from three dumpsys window queries run through the
 * controller, and sets that boolean as the result. The device counts as locked when
 * mShowingLockscreen is true, the focused window is Keyguard, or mScreenOnFully is not true. iOS
 * throws not implemented.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetLockStatus extends PlatformCommand {

    /**
     * Returns the value after "=" in the first space-separated token named key, so
     * "mShowingLockscreen=true" gives "true". No match, or an exception such as null output, gives
     * null.
     */
    private static String findDumpsysValue(String output, String key) {
        try {
            String[] parts = output.trim().split(" ");
            for (String part : parts) {
                String[] kv = part.trim().split("=");
                if (kv[0].equals(key)) return kv[1];
            }
            return null;
        } catch (Exception e) {
            _log.error(String.valueOf(e), e);
            return null;
        }
    }

    @Override
    protected void executeAndroid() {
        setResult(isLocked());
    }

    private boolean isLocked() {
        // Method 1: Check the mShowingLockscreen value

        String dump = (String) controller.run(
                "dumpsys window | grep mShowingLockscreen")
                .get("text");
        String keyguardShowing = findDumpsysValue(dump, "mShowingLockscreen");
        boolean method1Unlocked = "true".equals(keyguardShowing);
        // Method 2: Check for the Keyguard in the mCurrentFocus value
        boolean method2Unlocked = false;
        dump = (String) controller.run("dumpsys window windows | grep mCurrentFocus").get(
                "text");
        // Group 3 is the window name after the hex id and the user token; for example,
        // "Window{1a2b u0 Keyguard}" gives Keyguard.
        Pattern pattern = Pattern
                .compile("mCurrentFocus=Window\\{([0-9a-fA-F]+) u(\\d+) (\\S+)\\}");
        Matcher matcher = pattern.matcher(dump);
        if (matcher.find()) { // locked if the focused window is Keyguard
            method2Unlocked = "Keyguard".equals(matcher.group(3));
        }

        // Method 3: Check whether the screen is fully on
        dump = (String) controller.run("dumpsys window | grep mScreenOnFully")
                .get("text");
        String screenOn = findDumpsysValue(dump, "mScreenOnFully");
        // A missing or non-"true" value makes the final check report locked.
        boolean method3Unlocked = "true".equals(screenOn);

        // ANY of the methods saying locked is good enough
        return method1Unlocked || method2Unlocked || !method3Unlocked;
    }

    @Override
    protected void executeIOS() {
        throw STAppiumException.newNotImplementedException(this);
    }
}
