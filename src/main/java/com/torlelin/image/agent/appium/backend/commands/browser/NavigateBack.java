/*
 * Goes back one history step. An Android native context sends the device Back action, while a web
 * context, and every iOS call, runs window.history.back() through the controller's hybrid
 * JavaScript call.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

public class NavigateBack extends PlatformCommand {
    @Override
    protected void executeAndroid() {
        if (session.getContext().isNative()) {
            controller.deviceAction("Back");
        } else {
            goBackInPage();
        }
    }

    @Override
    protected void executeIOS() {
        goBackInPage();
    }

    private void goBackInPage() {
        controller.hybridRunJavascript("", 0, "window.history.back()");
    }
}
