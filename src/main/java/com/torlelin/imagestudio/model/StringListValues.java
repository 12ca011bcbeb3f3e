/*
 * Validates a property against a fixed list of allowed strings and supplies the default string,
 * which it can also parse into an int or a boolean on request.
 */
package com.torlelin.imagestudio.model;

import static com.torlelin.utils.CommonFuncs.containsAny;
import static com.torlelin.utils.CommonFuncs.parseBooleanOr;
import static com.torlelin.utils.CommonFuncs.parseIntOr;

import com.torlelin.image.agent.InternalException;

class StringListValues implements ValueValidator {
	protected final String[] values;
	protected final String defaultString;
	
	StringListValues(String[] values, String defaultString) {
		// A null list is replaced by an empty array, so containsAny always receives an array.
		this.values = (values == null) ? (new String[0]) : values;
		this.defaultString = defaultString;
	}
	 
	@Override
	public boolean isValid(String s, boolean ignoreCase) {
		// The flag is handed on as the case argument of containsAny.
		return containsAny(s, ignoreCase, values);
	}

	@Override
	public String getDefaultValue() {
		return defaultString;
	}

	@Override
	public int getDefaultIntegerValue() {
		if(defaultString!=null) {
			// A non-numeric default such as "http" goes to parseIntOr with 0 as fallback.
			return parseIntOr(defaultString, 0);
		} else{
			// A null default cannot be parsed, so both typed getters throw InternalException
			// instead of returning a fallback.
			throw new InternalException(null, "Method getDefaultIntegerValue() is not supported for null", InternalException.OPERATION_FAILURE);
		}
	}

	@Override
	public boolean getDefaultBooleanValue() {
		if(defaultString!=null){
			return parseBooleanOr(defaultString, false);
		} else{
			throw new InternalException(null, "Method getDefaultBooleanValue() is not supported for null", InternalException.OPERATION_FAILURE);
		}
	}
}
