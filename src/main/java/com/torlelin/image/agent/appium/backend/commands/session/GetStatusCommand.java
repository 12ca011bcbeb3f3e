/*
 * Returns the current session's attributes as the command result.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;

public class GetStatusCommand extends AbstractCommand {
	@Override
	protected void doExecute() {
		setResult(session.getAttributes());
	}
}
