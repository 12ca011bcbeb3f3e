package com.torlelin.recorder;

/**
 * The user cancelled while recorded events were being turned into commands.
 */
class CommandCancelException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
