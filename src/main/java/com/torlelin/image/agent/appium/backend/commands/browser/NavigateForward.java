/*
 * Moves the web view forward one history entry by running window.history.forward() through the
 * controller, after assertWeb().
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;

public class NavigateForward extends AbstractCommand {

    @Override
    protected void doExecute() {
        assertWeb();
        controller.hybridRunJavascript("", 0, "window.history.forward()");
    }
}
