package com.torlelin.device.android.minicap;

/**
 * A result of starting preparation for applying modifications to an existing screenshot
 */
enum PrepareResult {
	ERROR,
	NO_NEED_TO_APPLY,
	APPLY,
	/**
	 * Used only as the reader's start state before the first region.
	 */
	NOT_STARTED_YET
}
