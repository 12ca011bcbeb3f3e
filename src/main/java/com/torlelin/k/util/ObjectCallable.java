/*
 * Produces a result whose type the caller chooses through the generic method parameter.
 */
package com.torlelin.k.util;

public interface ObjectCallable {
	public <T> T call();
}
