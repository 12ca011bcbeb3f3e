/*
 * Declares the default a property supplies, as string, integer and boolean.
 */
package com.torlelin.imagestudio.model;

interface DefaultValueProvider {
	String getDefaultValue();
	int getDefaultIntegerValue();
	boolean getDefaultBooleanValue();
}
