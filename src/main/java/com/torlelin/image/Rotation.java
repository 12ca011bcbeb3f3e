/*
 * Lists the four right-angle rotations; _0 is declared last, so its ordinal is 3.
 */
package com.torlelin.image;

public enum Rotation {
	_90, _180, _270, _0;
}
