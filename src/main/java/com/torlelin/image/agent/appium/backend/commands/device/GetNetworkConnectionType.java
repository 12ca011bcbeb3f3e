/*
 * Reports Android connectivity as a NetworkType bit mask. Airplane mode alone gives 1 and skips
 * the other queries. Otherwise the WiFi and mobile data states give 2, 4, 6 when both are on, or 0
 * when neither is.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class GetNetworkConnectionType extends PlatformCommand {

    @Override
    protected void executeAndroid() {
        if ("true".equals(controller.getNetworkConnection(NetworkType.AIRPLANE.keyName).get("text").toString())) {
            setResult(NetworkType.AIRPLANE.bitMask);
            return;
        }

        boolean wifiOn = "true".equals(controller.getNetworkConnection(NetworkType.WIFI.keyName).get("text").toString());
        boolean dataOn = "true".equals(controller.getNetworkConnection(NetworkType.DATA.keyName).get("text"));
        // Both on gives ALL (6), the sum of the WIFI (2) and DATA (4) masks.
        if (wifiOn && dataOn) {
            setResult(NetworkType.ALL.bitMask);
        } else if (wifiOn) {
            setResult(NetworkType.WIFI.bitMask);
        } else if (dataOn) {
            setResult(NetworkType.DATA.bitMask);
        } else {
            setResult(NetworkType.NONE.bitMask);
        }
    }

    @Override
    protected void executeIOS() {
        throw STAppiumException.newNotImplementedException(this);
    }
}
