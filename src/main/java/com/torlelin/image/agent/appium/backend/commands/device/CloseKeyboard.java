/*
 * Closes the on-screen keyboard by delegating to the controller; it takes no parameters and sets
 * no result.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;

public class CloseKeyboard extends AbstractCommand {
    @Override
    protected void doExecute() {
        controller.closeKeyboard();
    }
}
