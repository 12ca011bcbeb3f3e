/*
 * Stands for a click on a disabled element. prepare throws CommandIgnoredException
 * unconditionally, so the base preparation never runs and the command is reported as ignored.
 * internalExecute just returns false.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.analyzer.CommandIgnoredException;
import com.torlelin.imagestudio.commands.ScriptCommand;

public class DisabledClick extends NativeElementAction {
	
	@Override
	public void configure() { }

	@Override
	public void prepare(AbstractDevice device) {
		throw new CommandIgnoredException("Clicked element is disabled.");
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public ScriptCommand getCommandImage() {
		return null;
	}

	@Override
	protected boolean internalExecute() {
		return false;
	}	
}
