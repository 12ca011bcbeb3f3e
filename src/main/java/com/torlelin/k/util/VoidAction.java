/*
 * Runs a unit of work that takes no arguments and returns nothing.
 */
package com.torlelin.k.util;

public interface VoidAction {
	public void execute();
}
