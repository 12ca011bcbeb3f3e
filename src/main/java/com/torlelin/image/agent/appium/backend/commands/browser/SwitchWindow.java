/*
 * Switches the Android browser to the tab named by the "name" parameter. The name is checked
 * against the controller's tab id list first, so an unknown name raises a no-such-window error
 * that lists the known ids. iOS throws not implemented.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.util.Arrays;
import java.util.List;

public class SwitchWindow extends PlatformCommand {
    @Override
    protected void executeAndroid() {
        assertWeb();
        String name = getFirstParam("name");
        List<String> tabIds = Arrays.asList((String[]) controller.getBrowserTabIdList().get("textArray"));

        if (tabIds.contains(name)) {
            controller.switchToBrowserTab(name);
        } else {
            throw STAppiumException.newNoSuchWindowException(name, tabIds);
        }
    }

    @Override
    protected void executeIOS() {
        throw STAppiumException.newNotImplementedException(this);
    }
}
