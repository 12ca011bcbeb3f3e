/*
 * Callback interface whose six methods report scenario loading and saving, and changes to command
 * selection, names, parameters and the command table.
 */
package com.torlelin.imagestudio.commands;

public interface ScenarioListener {
	void scenarioLoaded();
	void commandSelectionChanged(int first);
	void currentCommandParamsChanged();
	void commandNameChanged(String newName);
	void scenarioSaved();
	void commandTableChanged(String tableProperty);
}
