/*
 * Single-method interface reporting through isCancel whether work should stop.
 */
package com.torlelin.image;

public interface Cancellable {
	public boolean isCancel();
}
