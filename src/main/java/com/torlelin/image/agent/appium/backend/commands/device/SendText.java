/*
 * Types the "value" parameter on the device through the controller's sendText call.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;

public class SendText extends AbstractCommand {
    @Override
    protected void doExecute() {
        controller.sendText(getString("value"));
    }
}
