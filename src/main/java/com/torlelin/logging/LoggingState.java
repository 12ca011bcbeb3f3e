package com.torlelin.logging;

/**
 * Three-state result of matching a category against enabled and forbidden rule sets.
 * The 3 states a logger or a pattern can assume.
 */
enum LoggingState {
	/** category forbidden */
	LOGGING_FORBIDDEN,
	
	/** category allowed */
	LOGGING_ENABLED,
	
	/** category unrelated to given set */
	LOGGING_DONT_KNOW
}
