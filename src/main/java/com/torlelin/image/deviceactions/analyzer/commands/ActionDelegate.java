/*
 * Runs an already built KeyAction as an analyzer command. The device and the KeyAction both come
 * from the shared parameters map. Sync is switched off, and no description or script image is
 * produced.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.actions.KeyAction;
import com.torlelin.image.deviceactions.analyzer.ActionParameter;
import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;
import com.torlelin.imagestudio.commands.ScriptCommand;

public class ActionDelegate extends AnalyzerCommand {

	@Override
	protected boolean isSyncRequired() {
		return false;
	}
	
	@Override
	public void configure() { }

	@Override
	public void prepare(AbstractDevice device) {
		super.prepare(device);
	}	
	
	@Override
	protected boolean internalExecute() {
		AbstractDevice device = (AbstractDevice) parameters.get(ActionParameter.DEVICE);
		KeyAction keyAction = (KeyAction) parameters.get(ActionParameter.ACTION_KEY_ACTION);
		// The key action's last atomic step is marked for delay before it runs on the device. The
		// key action's boolean result becomes this command's result.
		keyAction.delayLastAtomic();
		return keyAction.internalExecute(device);									
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public ScriptCommand getCommandImage() {
		return null;
	}
}
