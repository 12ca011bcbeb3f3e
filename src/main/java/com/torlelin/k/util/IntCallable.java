/*
 * Supplies an int result on demand, taking no arguments and declaring no checked exceptions.
 */
package com.torlelin.k.util;

public interface IntCallable {
	public int getAsInt();
}
