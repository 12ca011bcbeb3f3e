/*
 * Supplies a String result on demand, taking no arguments.
 */
package com.torlelin.k.util;

public interface StringCallable {
	public String getAsString();
}
