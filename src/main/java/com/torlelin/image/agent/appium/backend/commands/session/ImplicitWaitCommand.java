/*
 * Reports the requested implicit wait and sets it, in milliseconds, as the controller's default
 * timeout.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;

public class ImplicitWaitCommand extends AbstractCommand {
	@Override
	protected void doExecute() {
		int ms = getInt("ms");
		controller.report("Implicitly Wait " + ms + " ms", true);
		controller.setDefaultTimeout(ms);
	}
}
