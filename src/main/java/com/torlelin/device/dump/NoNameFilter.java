/*
 * Specific filter whose names are one shared, empty static array.
 */
package com.torlelin.device.dump;

final class    NoNameFilter
		extends  SpecificNameFilter
{

	private static String [] EMPTY_NAMES = {};

	@Override
	public String [] getNames() {
		return EMPTY_NAMES;
	}

}
