package com.torlelin.logging;

/**
 * The 3 states a logger or a pattern can assume.
 */
enum LoggingState2 {

	LOGGING_FORBIDDEN, LOGGING_ENABLED, LOGGING_DONT_KNOW;
}
