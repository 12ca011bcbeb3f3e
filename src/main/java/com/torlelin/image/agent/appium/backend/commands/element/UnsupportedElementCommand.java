/*
 * Element command whose execution always throws a not-implemented exception built from this
 * command.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class UnsupportedElementCommand extends AbstractCommand {
    @Override
    protected void doExecute() {
        throw STAppiumException.newNotImplementedException(this);
    }
}
