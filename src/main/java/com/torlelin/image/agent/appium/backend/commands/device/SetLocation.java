/*
 * Sets the Android device location from the "location" map parameter, whose latitude and longitude
 * entries are cast to Double. iOS throws not implemented.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.util.Map;

public class SetLocation extends PlatformCommand {

    @Override
    @SuppressWarnings("rawtypes")
    protected void executeAndroid() {
        Map map = (Map) params.get("location");
        Double latitude = (Double) map.get("latitude");
        Double longitude = (Double) map.get("longitude");
        // Values reach the controller as strings built by concatenation, so 12.5 becomes "12.5"
        // and a missing key becomes "null".
        controller.setLocation(latitude + "", longitude + "");
    }

    @Override
    protected void executeIOS() {
        throw STAppiumException.newNotImplementedException(this);
    }
}
