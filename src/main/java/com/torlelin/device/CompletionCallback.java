/*
 * Single-method callback taking no arguments and returning nothing, so a lambda can supply it.
 */
package com.torlelin.device;

public interface CompletionCallback {

	void complete();

}
