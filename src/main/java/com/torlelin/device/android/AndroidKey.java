/*
 * Lists named Android hardware and navigation keys.
 */
package com.torlelin.device.android;

public enum AndroidKey {
	BACK, MENU, WAKE, ENTER, HOME, DEL, DOWN, LEFT, RIGHT, UP, RECENT_APPS, NOTIFICATION, SETTINGS, SEARCH;
}
