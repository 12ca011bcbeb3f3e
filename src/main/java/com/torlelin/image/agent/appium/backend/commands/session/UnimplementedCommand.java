/*
 * Fails every execution with a not-implemented error that names its command type.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class UnimplementedCommand extends AbstractCommand {
	@Override
	protected void doExecute() {
		throw STAppiumException.newNotImplementedException(commandType);
	}
}
