/*
 * Applies a requested connectivity state on Android when the "name" parameter is
 * "network_connection". The "type" entry of the "parameters" map becomes a NetworkType. Each case
 * then sets airplane mode, WiFi and mobile data through the controller so the device ends in that
 * combination. Other names return without doing anything, and iOS throws not implemented.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.util.Map;

public class SetNetworkConnection extends PlatformCommand {

    private static final String airplaneModeKey = "airplane_mode";
    private static final String wifiKey = "wifi";
    private static final String mobileDataKey = "mobile_data";

    @Override
    protected void executeAndroid() {
        if (!"network_connection".equals(getFirstParam("name"))) {
            return;
        }

        NetworkType networkType = parseNetworkType(getMap("parameters"));

        switch (networkType) {
            case NONE:
                controller.setNetworkConnection(airplaneModeKey, false);
                controller.setNetworkConnection(wifiKey, false);
                controller.setNetworkConnection(mobileDataKey, false);
                break;
            // Only airplane mode is switched on here; WiFi and data are left as they were.
            case AIRPLANE:
                controller.setNetworkConnection(airplaneModeKey, true);
                break;
            case WIFI:
                controller.setNetworkConnection(airplaneModeKey, false);
                controller.setNetworkConnection(wifiKey, true);
                controller.setNetworkConnection(mobileDataKey, false);
                break;
            case DATA:
                controller.setNetworkConnection(airplaneModeKey, false);
                controller.setNetworkConnection(wifiKey, false);
                controller.setNetworkConnection(mobileDataKey, true);
                break;
            case ALL:
                controller.setNetworkConnection(airplaneModeKey, false);
                controller.setNetworkConnection(wifiKey, true);
                controller.setNetworkConnection(mobileDataKey, true);
                break;
        }
    }

    public static NetworkType parseNetworkType(Map<String, Object> map) {
        // The value is parsed as a double and rounded, so "2.0" gives 2 (WIFI). Any result other
        // than 0, 1, 2 or 4, such as 3 or 6, maps to ALL.
        return NetworkType.fromNum(Math.round(Double.parseDouble(map.get("type").toString())));
    }

    @Override
    protected void executeIOS() {
        throw STAppiumException.newNotImplementedException(this);
    }
}
