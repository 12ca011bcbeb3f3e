/*
 * Presses a hardware key by sending button-down and then button-up through the device reporter.
 * The key comes from the parameters map, along with the foreground activity both as recorded and
 * as seen at execution time. Comparing those two keyboard states lets a Back press be rejected as
 * ignored when the keyboard it would close is already closed. The same states choose the wording
 * of the description.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ForegroundAppInfo;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.deviceactions.analyzer.ActionParameter;
import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;
import com.torlelin.image.deviceactions.analyzer.CommandIgnoredException;
import com.torlelin.imagestudio.commands.ScriptCommand;

public class ButtonPress extends AnalyzerCommand {

	@Override
	protected boolean isSyncRequired() {
		HardwareKey button = (HardwareKey) parameters.get(ActionParameter.BUTTON);
		// Back presses always require sync. Every other key falls back to the base class decision.
		if (HardwareKey.Back.equals(button)) {
			return true;
		}
		return super.isSyncRequired();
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
		HardwareKey button = (HardwareKey) parameters.get(ActionParameter.BUTTON);
		ForegroundAppInfo originalActivity = (ForegroundAppInfo) parameters.get(ActionParameter.ORIGINAL_ACTIVITY);
		ForegroundAppInfo activity = (ForegroundAppInfo) parameters.get(ActionParameter.ACTIVITY);
		// The command is ignored when the original activity had the keyboard open but the current
		// one no longer does. If either activity is missing, this check is skipped and the key is
		// pressed.
		if (HardwareKey.Back.equals(button) && originalActivity != null && activity != null && originalActivity.keyboardOpen && !activity.keyboardOpen) {
			throw new CommandIgnoredException("Keyboard is already closed.");
		}
		// The non-short-circuit & makes buttonUp get sent even when buttonDown reports false. The
		// press succeeds only when both report true; otherwise a RuntimeException is thrown.
		if (device.getReporter().buttonDown(button) & device.getReporter().buttonUp(button)) {
			return true;
		}
		throw new RuntimeException("button click failed");
	}

	@Override
	public String getDescription() {
		HardwareKey button = (HardwareKey) parameters.get(ActionParameter.BUTTON);
		ForegroundAppInfo originalActivity = (ForegroundAppInfo) parameters.get(ActionParameter.ORIGINAL_ACTIVITY);
		// Back with the keyboard open in the original activity is described as "Close keyboard".
		// Any other case wraps the key's string form, as in "Click " + button + " button".
		if (button.equals(HardwareKey.Back) && originalActivity != null && originalActivity.keyboardOpen) {
			return "Close keyboard";
		}		
		return "Click " + button + " button";
	}

	@Override
	public ScriptCommand getCommandImage() {
		return null;
	}
}
