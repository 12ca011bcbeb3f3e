package com.torlelin.image.agent;

/**
 * Speed settings with no behaviour of their own; FAST, NORMAL and SLOW are the only values.
 */
enum ExecutionSpeed {
	FAST,
	NORMAL,
	SLOW;
}
