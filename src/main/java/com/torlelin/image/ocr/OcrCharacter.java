/*
 * Parses one semicolon-separated line of OCR output into a character with its bounding box and
 * optional style fields, and turns it back into a one-character string. The first two fields are
 * required. Confidence, fill colour, outline colour, font name and font size follow in that order,
 * and each is read only when every earlier field is present.
 */
package com.torlelin.image.ocr;

import java.awt.Rectangle;

public class OcrCharacter {

	public Character character;
	public Rectangle rec;
	/**
	 * The values -1 and Integer.MIN_VALUE mean the field was missing from the line or, for colours
	 * and font size, failed to parse.
	 */
	public int confidence = -1;
	public int color = Integer.MIN_VALUE;
	public int outlineColor = Integer.MIN_VALUE;
	public String fontName = null;
	public int fontSize = -1;

	public OcrCharacter() {
	}

	/**
	 * Returns null for a null line or for fewer than two fields. The box is divided by ratio with
	 * integer division and then shifted by the offsets, so "65;20,40,10,12" with ratio 2 and
	 * offsets 5 and 3 gives 'A' at (5,17) with size 5x6. A non-numeric code, box value or
	 * confidence throws, and so does a box with fewer than four values.
	 */
	public static OcrCharacter parse(String chline, int ratio, int offsetx, int offsety) {
		if (chline == null)
			return null;

		OcrCharacter ch = new OcrCharacter();

		String[] params = chline.split(";");

		if (params.length < 2)
			return null;

		if (params[0].equals("NL")) {
			ch.character = new Character('\n');
		} else if (params[0].equals("SPACE")) {
			ch.character = new Character(' ');
		} else {
			ch.character = new Character((char) Integer.parseInt(params[0]));
		}

		String[] frame = params[1].split(",");

		ch.rec = new Rectangle(Integer.parseInt(frame[0]) / ratio - offsetx,
				Integer.parseInt(frame[1]) / ratio - offsety, Integer.parseInt(frame[2]) / ratio,
				Integer.parseInt(frame[3]) / ratio);

		if (params.length > 2) {
			ch.confidence = Integer.parseInt(params[2]);
			if (params.length > 3) {
				try {
					ch.color = Integer.parseInt(params[3]);
				} catch (Throwable e) {
				}
				if (params.length > 4) {
					try {
						ch.outlineColor = Integer.parseInt(params[4]);
					} catch (Throwable e) {
					}
					if (params.length > 5) {
						try {
							ch.fontName = params[5];
						} catch (Throwable e) {
						}
						if (params.length > 6) {
							try {
								ch.fontSize = Integer.parseInt(params[6]);
							} catch (Throwable e) {
							}
						}
					}
				}
			}
		}

		return ch;
	}

	@Override
	public String toString() {
		// Unboxes character, so it must be set; parse always sets it before returning an object.
		return new String(new char[] { character });
	}
}
