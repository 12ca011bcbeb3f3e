/*
 * A single-method contract for running a command given as separate arguments and getting back its
 * output as a string.
 */
package com.torlelin.device.android;

public interface CommandRunner {
	String execute(String... action);
}
