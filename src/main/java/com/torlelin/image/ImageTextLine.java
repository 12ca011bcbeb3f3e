/*
 * Collects recognised glyph regions on one text row, keyed by their top-left Point and kept sorted
 * left to right, and reads them back as text. addRegion keeps the x order that getText,
 * buildTextIndex and findTextRegion rely on. findTextRegion builds a character-to-point index on
 * first use, matches a whitespace-tolerant regex against the concatenated glyph names, and turns
 * the matched span into a centred region.
 */
package com.torlelin.image;

import com.torlelin.device.screen.ScreenFrame;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageTextLine {
	private ArrayList<Point> points = new ArrayList<Point>(); // Points are sorted
	private HashMap<Point, ImageRegion> regionsByPoint = new HashMap<Point, ImageRegion>();
	private StringBuffer text = null;
	private ArrayList<Point> charPoints = new ArrayList<Point>();
	private boolean textIndexed = false;

	/**
	 * An empty line accepts anything; otherwise p fits when its vertical span overlaps some
	 * region's span, e.g. p.y 10 with height 8 against a region from 12 to 20 overlaps at 12..18.
	 * The scan returns false as soon as p starts below a region's bottom edge.
	 */
	public boolean fitsWithin(Point p, TemplateImageApi image) {
		if (points.size() == 0) {
			return true;
		}
		int startY = p.y;
		int endY = p.y + image.getHeight();
		for (Point startPoint : points) {
			TemplateImageApi openCvTImage = regionsByPoint.get(startPoint).getElementRef();
			int startY1 = startPoint.y;
			int endY1 = startPoint.y + openCvTImage.getHeight();

			if (startY > endY1) {
				return false;
			} else if ((startY >= startY1 && startY <= endY1) || (endY >= startY1 && endY <= endY1)
					|| (startY1 >= startY && startY1 <= endY)) {
				return true;
			}
		}
		return false;
	}

	public ArrayList<ImageRegion> getRegions() {
		ArrayList<ImageRegion> result = new ArrayList<ImageRegion>();
		for (Point point : points) {
			result.add(regionsByPoint.get(point));
		}
		return result;
	}

	public ImageRegion findNthRegionByName(String name, int n) {
		int count = 0;
		for (Point point : points) {
			if (regionsByPoint.get(point).getElementRef().getName() != null
					&& regionsByPoint.get(point).getElementRef().getName().equals(name)) {
				if (count == n) {
					return regionsByPoint.get(point);
				}
				count++;
			}
		}
		return null;
	}

	public int countRegionsByName(String name) {
		int count = 0;
		for (Point point : points) {
			if (regionsByPoint.get(point).getElementRef().getName().equals(name)) {
				count++;
			}
		}
		return count;
	}

	public ImageRegion findTextRegion(String text, boolean ignoreCase, BufferedImage frame) {
		if (!textIndexed) {
			buildTextIndex();
		}
		// The index holds glyph names with no gaps, so each whitespace run becomes \s* and "OK
		// Cancel" also matches "OKCancel"; the local text shadows the field, and the match runs on
		// this.text.
		text = text.replaceAll("\\s+", "\\\\s*");
		Pattern pattern = null;
		if (ignoreCase) {
			pattern = Pattern.compile(text, Pattern.CASE_INSENSITIVE);
		} else {
			pattern = Pattern.compile(text);
		}
		Matcher matcher = pattern.matcher(this.text.toString());
		int length = 0;
		int at = -1;
		if (matcher.find()) {
			at = matcher.start();
			length = matcher.group().length();
		}
		if (at >= 0) {
			// charPoints has one entry per character, so the first and last matched characters map
			// to their glyphs; width spans to p2's right edge, e.g. p1.x 100, p2.x 130, glyph
			// width 9 give 39, and height comes from the first glyph.
			Point p1 = charPoints.get(at);
			Point p2 = charPoints.get(at + length - 1);
			int width = regionsByPoint.get(p2).getElementRef().getWidth();
			return ImageRegion.builder().setLocation(p1).setWidth(p2.x + width - p1.x)
					.setHeight(regionsByPoint.get(p1).getElementRef().getHeight())
					.centerRegion().anchorToCenter().setDevice(new ScreenFrame(frame, -1, null, "unknown")).build();
		} else {
			return null;
		}
	}

	public String getText() {
		StringBuffer text = new StringBuffer();
		int w = computeAverageCharWidth();
		Point prevPoint = null;
		for (Point point : points) {
			if (prevPoint != null) {
				// The gap from one glyph's right edge to the next glyph's x, divided by the
				// average character width, gives the space count: a 14-pixel gap with width 6
				// yields 2 spaces, and overlapping glyphs give a negative gap and none.
				int spaceWidth = point.x - (prevPoint.x + regionsByPoint.get(prevPoint).getElementRef().getWidth());
				int spaceChars = spaceWidth / w;
				for (int i = 0; i < spaceChars; ++i) {
					text.append(' ');
				}
			}
			text.append(regionsByPoint.get(point).getElementRef().getName());
			prevPoint = point;
		}
		return text.toString();
	}

	private int computeAverageCharWidth() {
		int charCount = 0;
		double totalWidth = 0;
		for (Point point : points) {
			TemplateImageApi image = regionsByPoint.get(point).getElementRef();
			totalWidth += image.getWidth();
			charCount += image.getName().length();
		}
		// Divides by characters, not glyphs, since one glyph's name may hold several; with no
		// glyphs 0.0/0 is NaN, which casts to 0, and the floor of 1 keeps getText from dividing by
		// zero.
		int w = (int) (totalWidth / charCount);
		if (w == 0) {
			w = 1;
		}
		return w;
	}

	private void buildTextIndex() {
		textIndexed = true;
		text = new StringBuffer();
		for (Point point : points) {
			String elementText = regionsByPoint.get(point).getElementRef().getName();
			text.append(elementText);
			// Repeats the point once per character, so charPoints index i gives the glyph that
			// produced character i of text.
			for (int i2 = 0; i2 < elementText.length(); ++i2) {
				charPoints.add(point);
			}
		}
	}

	public void addRegion(Point p, ImageRegion r) {
		points.add(p);
		// Re-sorting after every insert keeps points ordered by x; Collections.sort is stable, so
		// glyphs sharing an x keep insertion order.
		Collections.sort(points, new PointXComparator(this));
		regionsByPoint.put(p, r);
	}

}
