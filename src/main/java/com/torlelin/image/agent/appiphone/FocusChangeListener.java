/*
 * Callback for reporting that something gained or lost focus.
 */
package com.torlelin.image.agent.appiphone;

public interface FocusChangeListener {

	void handleFocusChange(boolean focused);

}
