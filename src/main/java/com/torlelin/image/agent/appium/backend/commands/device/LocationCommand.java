/*
 * Toggles Android location services: it reads the allowed providers from secure settings, then
 * writes one shared value to both the GPS and network location properties. iOS throws
 * not-implemented.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class LocationCommand extends PlatformCommand {
    @Override
    protected void executeAndroid() {
        // The shell output comes from the "text" entry of the reply, cast to String; a null or
        // blank result counts as no provider allowed.
        String providers = (String) controller.run("settings get secure location_providers_allowed").get("text");
        // Turns the location services off when any provider is allowed, on otherwise
        String setting = (providers == null) || providers.trim().isEmpty() ? "true" : "false";
        controller.setProperty("location.service.gps", setting);
        controller.setProperty("location.service.network", setting);
    }

    @Override
    protected void executeIOS() {
        throw STAppiumException.newNotImplementedException(this);
    }
}
