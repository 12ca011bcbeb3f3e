/*
 * Opens a URL on the device by registering a command built from a browser prefix and the URL, and
 * reports failures to the user.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.utils.ReporterFacade;

public class LaunchUrlAction extends NoScreenDeviceAction {

    private String url;
    private String preNativeUrl;

    public LaunchUrlAction(Device device, String url) {
        super(device);
        this.url = url;
        setType(ActionType.LaunchURL);
        // The prefix is fixed from the type of the construction device and does not change if the
        // execution device is set later. For example, an Android device with url "m" gives the
        // command "chrome:m".
        preNativeUrl = getNativeUrl(device);
    }

    @Override
    protected boolean internalExecute() {
        try {
            // After deserialization the device is found again by its serial.
            getDeviceForExecution().registerCommandHandler(preNativeUrl + url, CommandParams.empty().put("instrumented", false).put("relaunch", false));
            return true;
        } catch (Exception e) {
            // A failure is logged with its stack trace and also shown through ReporterFacade;
            // returning false lets DeviceAction.execute record it in success.
            _log.warn("Failed to launch " + url + " to the device.", e);
            ReporterFacade.getInstance().reportError("Failed to launch " + url, "URL launch");
            return false;
        }
    }

    // Browser prefix placed before the URL when it is launched
    private String getNativeUrl(Device device) {
        switch (device.getDeviceInfo().getDeviceType()) {
            case ANDROID:
                return "chrome:";
            case IOS:
            case IOS_APP:
                return "safari:";
            default:
                return "";
        }
    }

    @Override
    public String getActionDescription() {
        return "Launch URL:  " + url;
    }

    @Override
    public int getDurationActionTime() {
        // Replaces NoScreenDeviceAction's default of 0.
        return 5500;
    }
}
