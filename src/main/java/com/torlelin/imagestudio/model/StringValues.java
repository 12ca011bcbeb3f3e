package com.torlelin.imagestudio.model;

import static com.torlelin.utils.CommonFuncs.parseBooleanOr;
import static com.torlelin.utils.CommonFuncs.parseIntOr;

import com.torlelin.image.agent.InternalException;

/**
 * Accepts any text. Integer and boolean defaults are derived by parsing the default string, as in
 * StringListValues.
 */
class StringValues implements ValueValidator {
	private final String defaultString;

	StringValues(String defaultString) {
		this.defaultString = defaultString;
	}

	@Override
	public boolean isValid(String value, boolean isCaseSensitive) {
		return true;
	}

	@Override
	public String getDefaultValue() {
		return defaultString;
	}

	@Override
	public int getDefaultIntegerValue() {
		if (defaultString != null) {
			return parseIntOr(defaultString, 0);
		}
		throw new InternalException(null, "Method getDefaultIntegerValue() is not supported for null", InternalException.OPERATION_FAILURE);
	}

	@Override
	public boolean getDefaultBooleanValue() {
		if (defaultString != null) {
			return parseBooleanOr(defaultString, false);
		}
		throw new InternalException(null, "Method getDefaultBooleanValue() is not supported for null", InternalException.OPERATION_FAILURE);
	}
}
