package com.torlelin.imagestudio.commands;

/**
 * @brief All the possible values a command can return.
 *
 */
public enum ReturnType {
	/**
	 * A command loaded from XML without a return tag stays VOID.
	 */
	VOID, BOOL, STRING, INT, STRING_ARRAY, INT_ARRAY
}
