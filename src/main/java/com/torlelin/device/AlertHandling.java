package com.torlelin.device;

/**
 * Handling of the system alerts a device shows: the action applied to them.
 */
public interface AlertHandling {

	enum AlertHandlingAction {
		NONE, DISMISS, ACCEPT, CUSTOM
	}
}
