/*
 * Callback notified with an integer value.
 */
package com.torlelin.device;

public interface ValueChangeListener {
	
	public void onValueChanged(int value);

}
