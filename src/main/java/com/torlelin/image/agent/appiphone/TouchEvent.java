/*
 * The kinds of touch that are recorded and replayed.
 */
package com.torlelin.image.agent.appiphone;

public enum TouchEvent {
	TOUCH_DOWN,
	TOUCH_UP,
	TOUCH_MOVE	
}
