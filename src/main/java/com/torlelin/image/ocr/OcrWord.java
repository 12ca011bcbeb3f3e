/*
 * Holds one recognised word's box, text and style, and converts it into an ImageRegion on a
 * screen.
 */
package com.torlelin.image.ocr;

import com.torlelin.device.screen.Screen;
import com.torlelin.image.ImageRegion;

import java.awt.Point;
import java.awt.Rectangle;

public class OcrWord
{
	public Rectangle rec = null;
	public String text = null;
	public int color, outlineColor;
	public String fontFamily, fontStyle, fontName;
	public int fontSize;
	public String colorName, secondaryColorName;
	
	public OcrWord() { }
	
	/**
	 * Shifts the box by the offsets. Location is the top-left corner plus one pixel, and the
	 * centre uses integer halves. For example, rec (10,20,30,8) with offsets (100,200) gives
	 * location (111,221) and centre (125,204). rec must not be null.
	 */
	public ImageRegion toImageRegion(Screen screen, int offsetx, int offsety)
	{
		return ImageRegion.builder()
			.setDevice(screen)
			.setLocation(new Point(offsetx + rec.x + 1, offsety + rec.y + 1))
			.setCenter(new Point(offsetx + rec.x + rec.width / 2, offsety + rec.y + rec.height / 2))
			.setHeight(rec.height)
			.setWidth(rec.width)
			.setColor(color)
			.setFont(fontFamily)
			.setFontStyle(fontStyle)
			.setFontName(fontName)
			.setFontSize(fontSize)
		.build();
	}
}
