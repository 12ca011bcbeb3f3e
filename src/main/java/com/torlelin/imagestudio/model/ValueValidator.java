/*
 * Adds a validity check on a raw string to the default-value contract.
 */
package com.torlelin.imagestudio.model;

interface ValueValidator extends DefaultValueProvider {
	boolean isValid(String value, boolean isCaseSensitive);
}
