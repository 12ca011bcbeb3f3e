/*
 * Reads the controller's "device.time" text, parses it with a platform-specific pattern and
 * returns the parsed Date's toString() text. Android text is parsed with a comma and milliseconds,
 * iOS text without them. Text that does not match raises an unknown-error exception wrapping the
 * ParseException.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GetDeviceTime extends PlatformCommand {

    private final static SimpleDateFormat timestampMillisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    private final static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void executeAndroid() {
        setResult(formatDeviceTime(controller, timestampMillisFormat));
    }

    @Override
    protected void executeIOS() {
        setResult(formatDeviceTime(controller, timestampFormat));
    }

    private static String formatDeviceTime(ControllerInterface controller, SimpleDateFormat format) {
        try {
            Date date = format.parse(controller.getDeviceProperty("device.time").get("text").toString());
            // A null parse result yields the fixed text "empty date" instead of an exception.
            return date == null ? "empty date" : date.toString();
        } catch (ParseException e) {
            throw STAppiumException.newUnknownErrorException("failed to return device time", e);
        }
    }
}
