package com.torlelin.node.server.operations.data;

/**
 * A key to send to the device ("KEY"); special keys are named, such as "{HOME}".
 */
public class KeyEventProperties extends Command {
	private String keyName;
	private boolean special;

	public KeyEventProperties() {
		super("KEY");
	}

	public String getKeyName() {
		return keyName;
	}

	public boolean isSpecial() {
		return special;
	}
}
