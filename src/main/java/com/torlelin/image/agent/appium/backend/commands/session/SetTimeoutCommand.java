/*
 * Sets a timeout in milliseconds as the controller's default timeout, but only when its type is
 * 'implicit', matched ignoring case.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;

public class SetTimeoutCommand extends AbstractCommand {
	@Override
	protected void doExecute() {
		String type = getFirstParam("type");
		int ms = getInt("ms");
		if ("implicit".equalsIgnoreCase(type)) {
			controller.setDefaultTimeout(ms);
		}
		// other timeout types are ignored
	}
}
