/*
 * Turns the selected row of a PropertiesDialog into a script command. A copy of a template command
 * gets its named parameter filled from the dialog and is added through the shared ScriptBuilder,
 * followed by an empty end command. In onlyMode a context-switch command is inserted first when
 * the scenario's current context differs. Otherwise the command's Zone parameter records whether
 * the node is web or native.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.config.ProductConfig;
import com.torlelin.imagestudio.commands.ScriptCommandFactory;
import com.torlelin.imagestudio.commands.ScriptCommand;

import imagestudio.actions.ActionTracker;
import imagestudio.scriptbuilder.ScriptBuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddCommandListener implements ActionListener {
	final PropertiesDialog dialog;
	final String name;
	final ScriptCommand commandTemplate;
	final String parameterName;

	AddCommandListener(final PropertiesDialog dialog, final String name,
			final ScriptCommand commandTemplate, final String parameterName) {
		this.dialog = dialog;
		this.name = name;
		this.commandTemplate = commandTemplate;
		this.parameterName = parameterName;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Add command " + this.name, this);
		// Nothing is added unless a table row is selected.
		if (dialog.table.getSelectedRow() < 0) {
			return;
		}

		if (!ProductConfig.onlyMode) {
			dialog.checkSetDevice();
		}

		// The template is copied so it stays untouched and each click adds its own command.
		ScriptCommand command = commandTemplate.copy();
		command.findParameter(parameterName).setValue(dialog.generateNativeCommandValueParameter());

		if (ProductConfig.onlyMode) {
			// Example: a web node in a scenario whose current context is NATIVE_APP first gets a
			// setContext("WEBVIEW_1") command, then the new command.
			String context = dialog._node.isWeb() ? "WEBVIEW_1" : "NATIVE_APP";
			if (!context.equals(ScriptBuilder.getInstance().checkCurrentScenarioContext())) {
				ScriptBuilder.getInstance().addCommand(ScriptCommandFactory.getInstance().setContext(context));
			}
		} else {
			command.findParameter("Zone").setValue(dialog._node.isWeb() ? "WEB" : "NATIVE");
		}
		ScriptBuilder.getInstance().addCommand(command);
		ScriptBuilder.getInstance().addEndEmptyCommand();
	}

}
