/*
 * Two-value enum naming a left or right side.
 */
package com.torlelin.recorder;

public enum Side {
	LEFT,RIGHT
}
