/*
 * Declares a single method that returns the selected Device.
 */
package com.torlelin.device;

public interface SelectionProvider {
	public Device getSelectedDevice();
}
