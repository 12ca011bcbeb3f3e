/*
 * Launches an Android activity from request parameters. Each string parameter is read and blanks
 * are turned into null, then all values go to the controller's startActivity in one call. iOS
 * throws not-implemented.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class StartActivityCommand extends PlatformCommand {

    private String appPackage;
    private String appActivity;
    private String appWaitPackage;
    private String appWaitActivity;
    private boolean dontStopAppOnReset;
    private String intentAction;
    private String intentCategory;
    private String intentFlags;
    private String optionalIntentArguments;

    /**
     * Null, empty and whitespace-only strings all become null, so "  " gives null; any other
     * string is returned as it is, without trimming.
     */
    private static String emptyToNull(String str) {
        return (str == null) || str.trim().isEmpty() ? null : str;
    }

    @Override
    protected void executeAndroid() {
        // Every field is overwritten on each execution, so the fields only ever hold the latest
        // request's values.
        appPackage = emptyToNull(getFirstParam("appPackage"));
        appActivity = emptyToNull(getFirstParam("appActivity"));
        appWaitPackage = emptyToNull(getFirstParam("appWaitPackage"));
        appWaitActivity = emptyToNull(getFirstParam("appWaitActivity"));
        // The controller receives the negation of this flag, so a true request value is passed on
        // as false.
        dontStopAppOnReset = getBoolean("dontStopAppOnReset");
        intentAction = emptyToNull(getFirstParam("intentAction"));
        intentCategory = emptyToNull(getFirstParam("intentCategory"));
        intentFlags = emptyToNull(getFirstParam("intentFlags"));
        optionalIntentArguments = emptyToNull(getFirstParam("optionalIntentArguments"));

        // The launched package and activity are also the ones waited for
        controller.startActivity(
                appPackage,
                appActivity,
                appPackage,
                appActivity,
                intentAction,
                intentCategory,
                intentFlags,
                optionalIntentArguments,
                !dontStopAppOnReset,
                10000L
        );
    }

    @Override
    protected void executeIOS() {
        throw STAppiumException.newNotImplementedException(this);
    }
}
