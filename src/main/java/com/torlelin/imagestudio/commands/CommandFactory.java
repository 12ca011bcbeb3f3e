/*
 * Builds ready-to-run ScriptCommand objects for installing an app and for clicking. Each builder
 * first sets a command name, then looks up the matching definition in CommandManager and copies it
 * with copyFrom. That copy replaces the parameter list with clones of the definition's parameters.
 * The builder then fills those parameters by index with the caller's values and gives them display
 * names. Device selection and activity launch are passed on to inherited helpers.
 */
package com.torlelin.imagestudio.commands;

/**
 * @brief Factory for creating new ScriptCommand objects
 */
public class CommandFactory extends ScriptCommandFactory {

	/**
	 * Commands are identified by their standard name, which ignores ProductConfig.onlyMode, so
	 * lookups behave the same in both modes.
	 */
	@Override
	protected String nameOf(ScriptCommand command) {
		return command.getStandardName();
	}

	@Override
	public ScriptCommand setDeviceByName(String deviceId) {
		return setDevice(deviceId);
	}

	/**
	 * The lookup result must have at least three parameters, or the get calls below throw
	 * IndexOutOfBoundsException. Booleans are stored as "true" or "false".
	 */
	@Override
	public ScriptCommand unsupportedCommand(String path, boolean instrument, boolean keepDataValue) {
		ScriptCommand sc = new ScriptCommand();
		sc.setCommandString("Install(appPath,instrument,keepData)");
		sc.setName("Install(appPath,instrument,keepData)");
		sc.setMethod("install");
		// The name set above is only used for the lookup, because copyFrom then overwrites it with
		// the definition's standard name.
		sc.copyFrom(CommandManager.getInstance().findCommand(nameOf(sc), 3), true);

		Parameter param1 = sc.getParameters().get(0);
		param1.setValue(path);
		param1.setName("Path");

		Parameter param2 = sc.getParameters().get(1);
		param2.setValue(Boolean.toString(instrument));
		param2.setName("Instrument");

		Parameter param3 = sc.getParameters().get(2);
		param3.setValue(Boolean.toString(keepDataValue));
		param3.setName("Keep Data");

		return sc;
	}

	@Override
	public ScriptCommand launchActivity(String name, boolean instrument) {
		return launchWithStop(name, instrument, true);
	}

	/**
	 * Same pattern with four parameters. The two ints are stored as decimal strings, so 2 becomes
	 * "2".
	 */
	@Override
	public ScriptCommand longClick(String zone, String nativeElementName, int clickValueParamValue,
			int clickCountParamValue) {
		ScriptCommand sc = new ScriptCommand();
		sc.setCommandString("Click(Zone, Element, Index, ClickCount)");
		sc.setName("Click(Zone, Element, Index, ClickCount)");
		sc.setMethod("click");
		// The fresh command has no parameters, so keepZone has no zone or element value to carry
		// over.
		sc.copyFrom(CommandManager.getInstance().findCommand(nameOf(sc), 4), true);

		Parameter param1 = sc.getParameters().get(0);
		param1.setValue(zone);
		param1.setName("Zone");

		Parameter param2 = sc.getParameters().get(1);
		param2.setValue(nativeElementName);
		param2.setName("Element");

		Parameter param3 = sc.getParameters().get(2);
		param3.setValue(Integer.toString(clickValueParamValue));
		param3.setName("Index");

		Parameter param4 = sc.getParameters().get(3);
		param4.setValue(Integer.toString(clickCountParamValue));
		param4.setName("Click Count");

		return sc;
	}

}
