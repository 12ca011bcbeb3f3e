/*
 * Presses an Android key given by the numeric "keycode" parameter. Codes with a named entry are
 * sent as controller device actions. Other codes must be among the values of KeyCode's public
 * fields and are sent as an adb input keyevent shell command; the rest raise not implemented. iOS
 * throws not implemented.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.handlers.BaseHandler;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PressKeyCode extends PlatformCommand {

    /**
     * Built once at class load by reading each public KeyCode field as a string and parsing it as
     * an integer, so a non-numeric value fails class initialisation.
     */
    static final Set<Integer> supportedKeyCodes = Arrays.stream(KeyCode.class.getFields())
            .map(BaseHandler::getFieldValueAsString).map(Integer::parseInt).collect(Collectors.toSet());
    /**
     * Entries here take priority over supportedKeyCodes; for example, code 4 is sent as the "Back"
     * device action.
     */
    private final static Map<Integer, String> keyNames =
            new ImmutableMap.Builder<Integer, String>()
                    .put(3, "Home")
                    .put(4, "Back")
                    .put(111, "Esc")
                    .put(26, "Power")
                    .put(224, "Wake")
                    .put(82, "Menu")
                    .put(132, "F2")
                    .put(24, "Volume Up")
                    .put(25, "Volume Down")
                    .put(187, "Recent Apps")
                    .build();


    @Override
    protected void executeAndroid() {
        int keyCode = getInt("keycode");
        String keyName = keyNames.get(keyCode);
        if (keyName != null) {
            controller.deviceAction(keyName);
        } else {
            if (!supportedKeyCodes.contains(keyCode)) {
                throw STAppiumException.newNotImplementedException("pressKeyCode with keycode='" + keyCode +
                        "' is not available");
            }
            // A supported code such as 66 that has no named entry produces "adb shell input
            // keyevent 66".
            String keyEventCommand = "adb shell input keyevent " + keyCode;
            controller.run(keyEventCommand);
        }
    }

    @Override
    protected void executeIOS() {
        throw STAppiumException.newNotImplementedException(this);
    }
}
