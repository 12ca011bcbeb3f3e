/*
 * Fixed set of named colors, with UNKNOWN for colors outside the set.
 */
package com.torlelin.image;

public enum ColorName{
		UNKNOWN,WHITE,BLACK,BLUE,GREEN,YELLOW,CYAN,MAGENTA,RED
	}
