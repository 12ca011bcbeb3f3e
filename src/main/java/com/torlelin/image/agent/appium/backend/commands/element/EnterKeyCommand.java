/*
 * Sends the {ENTER} key as text to the device; no element id is involved.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;

public class EnterKeyCommand extends AbstractCommand {

    @Override
    protected void doExecute() {
        controller.sendText("{ENTER}");
    }
}
