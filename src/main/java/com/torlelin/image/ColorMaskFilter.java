/*
 * Image filter that makes one exact ARGB color fully transparent and leaves every other pixel
 * unchanged.
 */
package com.torlelin.image;

import java.awt.image.RGBImageFilter;

final class ColorMaskFilter extends RGBImageFilter {
	final int maskColor;
	ColorMaskFilter(int Color) {
		this.maskColor = Color;
	}
	@Override
	public final int filterRGB(int x, int y, int rgb) {
		// Only an exact match on all 32 bits is masked. Clearing the top byte zeroes alpha, so
		// 0xFFFF0000 becomes 0x00FF0000.
		if (rgb == this.maskColor)
			return rgb & 0x00FFFFFF;
		return rgb;
	}
}
