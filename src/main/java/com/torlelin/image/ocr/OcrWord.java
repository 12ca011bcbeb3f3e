package com.torlelin.image.ocr;

import com.torlelin.device.screen.Screen;
import com.torlelin.image.R;

import java.awt.Point;
import java.awt.Rectangle;

public class OcrWord
{
	public Rectangle rec = null;
	public String text = null;
	public int color, outlineColor;
	public String fontFamily, fontStyle, fontName;
	public int fontSize;
	
	public OcrWord() { }
	
	/**
	 * rec must be set. The point lies one pixel inside the top-left corner, and the center uses
	 * integer halves. The offsets move word coordinates into screen coordinates.
	 */
	public R toR(Screen screen, int offsetx, int offsety)
	{
		return R.builder()
			.screen(screen)
			.point(new Point(offsetx + rec.x + 1, offsety + rec.y + 1))
			.center(new Point(offsetx + rec.x + rec.width / 2, offsety + rec.y + rec.height / 2))
			.fromOcr()
			.height(rec.height)
			.width(rec.width)
			.color(color)
			.outlineColor(outlineColor)
			.fontFamily(fontFamily)
			.fontStyle(fontStyle)
			.fontName(fontName)
			.fontSize(fontSize)
		.build();
	}
}
