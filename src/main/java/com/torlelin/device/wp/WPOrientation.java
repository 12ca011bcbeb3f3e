/*
 * Three orientation values, with no fields or methods.
 */
package com.torlelin.device.wp;

public enum WPOrientation {

	PORTRAIT(),
	LANDSCAPE(),
	LANDSCAPE2()
}
