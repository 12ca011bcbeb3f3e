/*
 * Mutable pair of a color and how many times it was counted.
 */
package com.torlelin.image;

import java.awt.Color;

class ColorCount {
	public Color color = null;
	public int count = 0;
}
