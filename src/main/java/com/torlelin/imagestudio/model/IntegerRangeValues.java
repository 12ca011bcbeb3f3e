/*
 * Accepts a property string only when it parses as a decimal int inside an inclusive range, and
 * supplies that property's integer default.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.agent.InternalException;

class IntegerRangeValues implements ValueValidator {
	private final int minValue;
	private final int maxValue;
	private final int defaultInt;

	/**
	 * Leaves the range open at the top; for example (2000, 0) accepts 0 through Integer.MAX_VALUE.
	 */
	IntegerRangeValues(int defaultInt, int minValue) {
		this(defaultInt, minValue, Integer.MAX_VALUE);
	}

	public IntegerRangeValues(int defaultInt, int minValue, int maxValue) {
		this.defaultInt = defaultInt;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public boolean isValid(String str, boolean isCaseSensitive) {
		// Any parse failure, null included, counts as invalid instead of propagating; the case
		// flag has no effect here.
		try {
			int value = Integer.parseInt(str);

			// With minimum 1000 and no upper bound, "999" is rejected and "1000" accepted.
			return value >= minValue && value <= maxValue;
		} catch (Throwable ignored) {
		}

		return false;
	}

	@Override
	public String getDefaultValue() {
		return Integer.toString(defaultInt);
	}

	@Override
	public int getDefaultIntegerValue() {
		return defaultInt;
	}

	@Override
	public boolean getDefaultBooleanValue() {
		// Integer properties have no boolean default, so this always throws.
		throw new InternalException(null, "Method getDefaultBooleanValue() is not supported in class " + getClass().getCanonicalName(), InternalException.OPERATION_FAILURE);
	}
}
