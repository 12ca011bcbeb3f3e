/*
 * Restricts a property to the strings "true" and "false", with the given boolean as default; the
 * default is kept both as a string for StringListValues and as a raw boolean.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.agent.InternalException;

class BooleanValues extends StringListValues {
	private final static String[] booleanStrings = {"true", "false"};
	private final boolean defaultBoolean;

	BooleanValues(boolean defaultValue) {
		super(booleanStrings, Boolean.toString(defaultValue));
		this.defaultBoolean = defaultValue;
	}

	@Override
	public int getDefaultIntegerValue() {
		// Boolean properties have no integer default, so asking for one fails with an
		// InternalException.
		throw new InternalException(null, "Method getDefaultIntegerValue() is not supported in class " + getClass().getCanonicalName(), InternalException.OPERATION_FAILURE);
	}

	@Override
	public boolean getDefaultBooleanValue() {
		return defaultBoolean;
	}
}
