package com.torlelin.manager.api;

/**
 * The kinds of files attached to a test on the reporting server.
 */
public enum ManagerFileType {
	zip
}
