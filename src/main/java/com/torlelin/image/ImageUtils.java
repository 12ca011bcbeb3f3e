/*
 * Static helpers for java.awt images: cropping, scaling and rotating, colour comparison and
 * masking, greyscale conversion, region tests and writing PNG or JPEG output. Almost every
 * transform draws or copies into a freshly allocated BufferedImage, so callers get a new image
 * rather than a changed input. cropCentered, crop and isUniformColor route through
 * cropToRectangle, while resizeImage, fitInto and scaleToFit route through resizeKeepAspect, which
 * also carries image properties onto the result. Colour helpers read an int as 0xAARRGGBB, mostly
 * masking off alpha, and measure differences as Euclidean distance in RGB space through
 * colorDistance. The file writers turn failures into an unchecked throw through sneakyThrow, while
 * resizeJpegBytes logs them and returns null.
 */
package com.torlelin.image;

import com.keypoint.PngEncoder;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.Raster;
import java.awt.image.RescaleOp;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.imgscalr.Scalr;

public class ImageUtils {
	/**
	 * Shared logger: isUniformColor warns on failures, hasAtMostColors warns on each new colour
	 * cluster, and resizeJpegBytes logs at debug level.
	 */
	static Logger log = Logger.getLogger(ImageUtils.class);

	/**
	 * Clamps the requested rectangle to the image and copies that area into a new ARGB image, so
	 * later drawing on the result never touches the raster that getSubimage shares with the
	 * source. Example: for an image of 100x50 and a rect of (-10, 5, 30, 60), x becomes 0 and
	 * width becomes 20; 5 + 60 exceeds 50, so height becomes 50 - 5 = 45, giving a 20x45 crop. A
	 * rectangle with no overlap leaves the width or height at zero or below and raises a
	 * RuntimeException.
	 */
	public static BufferedImage cropToRectangle(BufferedImage img, Rectangle pRect) {
		Rectangle rect = new Rectangle(pRect.x, pRect.y, pRect.width, pRect.height);
		// A negative origin is moved to the edge and the size is shrunk by the overhang, before
		// the far-edge checks use the adjusted x and y.
		if (pRect.x < 0) {
			rect.x = 0;
			rect.width = pRect.width + pRect.x;
		}
		if (pRect.y < 0) {
			rect.y = 0;
			rect.height = pRect.height + pRect.y;
		}

		// The test uses the requested extent, while the new width is measured from the clamped
		// origin.
		if (pRect.x + pRect.width > img.getWidth()) {
			rect.width = img.getWidth() - rect.x;
		}
		if (pRect.y + pRect.height > img.getHeight()) {
			rect.height = img.getHeight() - rect.y;
		}
		if (rect.width > 0 && rect.height > 0) {

			BufferedImage text = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
			Graphics g2 = text.getGraphics();
			g2.drawImage(img.getSubimage(rect.x, rect.y, rect.width, rect.height), 0, 0, rect.width, rect.height, null);
			return text;
		} else {
			throw new java.lang.RuntimeException("Sub image rectangle is outside image borders");
		}
	}

	/**
	 * Renders any Image into a new ARGB buffer of the same size, reading the width and height
	 * without an image observer.
	 */
	static BufferedImage toBufferedImage(Image image) {
		BufferedImage bufImage = new BufferedImage(image.getWidth(null), image.getHeight(null),
				BufferedImage.TYPE_INT_ARGB);
		Graphics g = bufImage.getGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bufImage;
	}

	/**
	 * Multiplies each pixel's alpha by scale and clamps the result to 255, keeping the colour
	 * bits. For example, an alpha of 200 with a scale of 0.5 gives 100, and with a scale of 2
	 * gives 400, which is clamped to 255. The method works on the copy made by toBufferedImage.
	 */
	public static BufferedImage scaleAlpha(Image img, double scale) {
		BufferedImage image = toBufferedImage(img);
		for (int i = 0; i < image.getWidth(); i++)
			for (int j = 0; j < image.getHeight(); j++) {
				int argb = image.getRGB(i, j);
				int alpha = (int) ((argb >> 24 & 0xFF) * scale);
				if (alpha > 255) {
					alpha = 255;
				}
				image.setRGB(i, j, (argb & 0x00FFFFFF) | (alpha << 24));
			}
		return image;
	}

	/**
	 * Lays the images side by side with a two-pixel gap and centres each one vertically. The width
	 * is the sum of each image width plus 2, and the height is the tallest image plus 2. For
	 * widths 10 and 20 and heights 8 and 4, the result is 34x10, with the first image at (1,1) and
	 * the second at (13,3). With no images the width is zero, and the BufferedImage constructor
	 * throws.
	 */
	public static BufferedImage appendImages(BufferedImage... images) {
		final int space = 2;
		int totalWidth = 0;
		int maxHeight = 0;
		for (BufferedImage img : images) {
			totalWidth += space + img.getWidth();
			maxHeight = Math.max(maxHeight, img.getHeight());
		}
		BufferedImage image = new BufferedImage(totalWidth, maxHeight + space, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		int x = 1;
		for (BufferedImage i : images) {
			g.drawImage(i, x, (maxHeight - i.getHeight()) / 2 + 1, null);
			x += +space + i.getWidth();
		}
		return image;
	}

	/**
	 * Maps each listed Rotation case to the matching clockwise Scalr rotation, which returns a new
	 * image. Any value not listed falls through, and the same input object is returned.
	 */
	public static BufferedImage rotate(BufferedImage image, Rotation rotation) {
		switch (rotation) {
		case _90:
			return Scalr.rotate(image, Scalr.Rotation.CW_90);
		case _180:
			return Scalr.rotate(image, Scalr.Rotation.CW_180);
		case _270:
			return Scalr.rotate(image, Scalr.Rotation.CW_270);
		}
		return image;
	}

	/**
	 * Builds a grey map of each pixel's RGB distance from color. Pixels farther than the threshold
	 * turn white, and nearer ones get a grey level proportional to their distance, so an exact
	 * match is black. maxDistance is sqrt(3 x 255^2), about 441.67, so 10 percent gives a
	 * threshold of 44, and a pixel at distance 20 becomes grey level 11. A positive padding
	 * surrounds the map with a white border of that many pixels on each side.
	 */
	public static BufferedImage toColorDistanceMask(BufferedImage img, int color, int thresholdPercentage, int padding) {
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);

		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = (color) & 0xff;

		final double maxDistance = colorDistance(255, 255, 255, 0, 0, 0);
		final int threshold = (int) (thresholdPercentage / 100.0 * maxDistance);
		for (int y = 0; y < result.getHeight(); y++)
			for (int x = 0; x < result.getWidth(); x++) {
				int rgb = img.getRGB(x, y);
				final double d = colorDistance(r, g, b, (rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
				// The distance is compared against the truncated integer threshold, so a distance
				// of 44.5 with a threshold of 44 counts as outside.
				if (d > threshold) {
					result.setRGB(x, y, 0xffffff);
				} else {
					int col = (int) (d / maxDistance * 0xff) & 0xFF;
					result.setRGB(x, y, (col << 16) + (col << 8) + (col << 0));
				}
			}
		if (padding == 0) {
			return result;
		} else {
			BufferedImage paddedMask = new BufferedImage(img.getWidth() + 2 * padding, img.getHeight() + 2 * padding,
					BufferedImage.TYPE_INT_RGB);
			Graphics graphics = paddedMask.getGraphics();
			graphics.setColor(Color.white);
			graphics.fillRect(0, 0, paddedMask.getWidth(), paddedMask.getHeight());
			graphics.drawImage(result, padding, padding, null);
			return paddedMask;
		}
	}

	/**
	 * Works on a clone and applies a RescaleOp with factor 1.2 and offset 15 to the colour bands
	 * in place. A value of 100 becomes 135, and 220 would give 279, which RescaleOp clamps to 255.
	 */
	public static BufferedImage enhanceContrast(BufferedImage image, double thresholdPercent) {
		image = cloneImage(image);
		RescaleOp op = new RescaleOp(1.2f, 15, null);
		op.filter(image, image);
		return image;
	}

	/**
	 * Returns an independent copy. Custom-type images keep their colour model and premultiplied
	 * flag with a copied raster, and other types get a new image of the same type filled from
	 * getData. If either path throws, the image is drawn into a new ARGB image instead; null
	 * yields null.
	 */
	public static BufferedImage cloneImage(BufferedImage bi) {
		if (bi == null) {
			return null;
		}
		try {
			if (bi.getType() == BufferedImage.TYPE_CUSTOM) {
				ColorModel cm = bi.getColorModel();
				boolean alphaPremultiplied = cm.isAlphaPremultiplied();
				WritableRaster raster = bi.copyData(null);
				return new BufferedImage(cm, raster, alphaPremultiplied, null);
			} else {
				BufferedImage copy = new BufferedImage(bi.getWidth(), bi.getHeight(), bi.getType());
				Raster data = bi.getData();
				copy.setData(data);
				return copy;
			}

		} catch (Exception e) {
			BufferedImage image2 = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
			image2.getGraphics().drawImage(bi, 0, 0, null);
			return image2;
		}
	}

	/**
	 * Crops to at most width x height. Images more than four times as wide as tall keep their left
	 * edge and are only centred vertically; all others are centred on both axes. Example: a
	 * 500x100 image cropped to 200x50 takes the strip at x 0, y 25, sized 200x50, while a 300x300
	 * image cropped to 200x50 starts at (50, 125). A dimension smaller than the target is kept
	 * whole.
	 */
	public static BufferedImage cropCentered(BufferedImage img, int width, int height) {
		if (img.getWidth() > img.getHeight() * 4) {
			int x = 0;
			int y = 0;
			int w = img.getWidth() > width ? width : img.getWidth();
			int h = img.getHeight();
			if (img.getHeight() > height) {
				x = 0;
				y = (img.getHeight() - height) / 2;
				h = height;
			} else {
				y = 0;
				h = img.getHeight();
			}
			return cropToRectangle(img, new Rectangle(x, y, w, h));

		} else {
			int x = 0;
			int y = 0;
			int w = img.getWidth();
			int h = img.getHeight();
			if (img.getWidth() > width) {
				x = (img.getWidth() - width) / 2;
				w = width;
			} else {
				x = 0;
				w = img.getWidth();
			}
			if (img.getHeight() > height) {
				y = (img.getHeight() - height) / 2;
				h = height;
			} else {
				y = 0;
				h = img.getHeight();
			}
			return cropToRectangle(img, new Rectangle(x, y, w, h));
		}
	}

	/**
	 * Same as fitInto: fits the image inside the box, keeping its aspect ratio, as an ARGB result.
	 */
	public static BufferedImage scaleToFit(BufferedImage image, int width, int height) {
		return fitInto(image, width, height);
	}

	/**
	 * Returns the RGB value, without alpha, of the colour ranked first by
	 * DescendingCountComparator among the pixels on all four edges. Corner pixels are visited by
	 * both loops, so each corner is counted twice.
	 */
	public static int getBorderColor(BufferedImage image) {
		HashMap<Color, ColorCount> colors = new HashMap<Color, ColorCount>();
		for (int x = 0; x < image.getWidth(); x++) {
			countColor(image.getRGB(x, 0), colors);
			countColor(image.getRGB(x, image.getHeight() - 1), colors);
		}
		for (int y = 0; y < image.getHeight(); y++) {
			countColor(image.getRGB(0, y), colors);
			countColor(image.getRGB(image.getWidth() - 1, y), colors);
		}
		ColorCount[] colorCounts = colors.values().toArray(new ColorCount[colors.size()]);
		Arrays.sort(colorCounts, new DescendingCountComparator());
		return colorCounts[0].color.getRGB() & 0xffffff;
	}

	/**
	 * Only the rectangle's width and height are read. The output is rect.width x times by
	 * rect.height x times, and the whole source image, corner to corner, is stretched into it. The
	 * output is RGB, so alpha is dropped.
	 */
	public static BufferedImage enlargeRectangle(BufferedImage bi, Rectangle rect, int times) {
		BufferedImage after = new BufferedImage(rect.width * times, rect.height * times, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = after.createGraphics();
		g.drawImage(bi, 0, 0, after.getWidth() - 1, after.getHeight() - 1, 0, 0, bi.getWidth() - 1, bi.getHeight() - 1,
				null);
		g.dispose();
		return after;
	}

	/**
	 * Outlines each rectangle on a clone, covering columns rect.x - 2 to rect.x + width and the
	 * matching rows, so the top and left edges sit two pixels outside the rectangle. A null array
	 * or null entries are skipped.
	 */
	public static BufferedImage drawRectangles(BufferedImage image, Color color, Rectangle... rectangles) {
		final BufferedImage clone = cloneImage(image);
		if (rectangles != null) {
			for (Rectangle rect : rectangles) {
				if (rect == null) {
					continue;
				}
				Graphics g = clone.getGraphics();
				g.setColor(color);
				g.drawRect(rect.x - 2, rect.y - 2, rect.width + 2, rect.height + 2);
			}
		}
		return clone;
	}

	/**
	 * Draws a plus sign on a clone, with one horizontal and one vertical line through the middle
	 * of a box that reaches size pixels from pt and is clamped to the image. Near an edge,
	 * clamping shifts the centre: with pt.x at 3 and size 10, the box runs from 0 to 13 and the
	 * vertical line sits at x 6.
	 */
	public static BufferedImage drawCrosshair(BufferedImage image, Point pt, int size, Color color) {
		BufferedImage scaledImage = cloneImage(image);
		int x1 = pt.x - size;
		int x2 = pt.x + size;
		int y1 = pt.y - size;
		int y2 = pt.y + size;
		if (x1 < 0) {
			x1 = 0;
		}
		if (y1 < 0) {
			y1 = 0;
		}
		if (x2 >= image.getWidth()) {
			x2 = image.getWidth() - 1;
		}
		if (y2 >= image.getHeight()) {
			y2 = image.getHeight() - 1;
		}
		Graphics g = scaledImage.getGraphics();
		g.setColor(color);
		g.drawLine(x1, y1 + (y2 - y1) / 2, x2, y1 + (y2 - y1) / 2);
		g.drawLine(x1 + (x2 - x1) / 2, y1, x1 + (x2 - x1) / 2, y2);
		return scaledImage;
	}

	/**
	 * Delegates to cropToRectangle, so the same clamping and exception rules apply.
	 */
	public static BufferedImage crop(BufferedImage img, Rectangle rect) {
		return cropToRectangle(img, rect);
	}

	/**
	 * Delegates to isUniformColor.
	 */
	public static boolean isUniform(BufferedImage image, Rectangle rect) {
		return isUniformColor(image, rect);
	}

	/**
	 * Text on a plain background keeps its colours on one line between the darkest and brightest.
	 */
	public static boolean isTextRegion(BufferedImage image, Rectangle rect) {
		// Returns true when hasContrast finds no pixel more than 90 away from the line between the
		// brightest and darkest colours.
		return hasContrast(image, rect);
	}

	/**
	 * Compares only the low 24 bits, so two pixels that differ only in alpha count as the same.
	 */
	public static boolean isSameRgb(int c1, int c2) {
		return (c1 & 0x00FFFFFF) == (c2 & 0x00FFFFFF);
	}

	/**
	 * Crops to rect and checks that every pixel is within 10 per channel and 20 in total of the
	 * top-left pixel, using isSimilarColor. Any throwable, such as the exception for a rectangle
	 * outside the image, is logged as a warning and reported as false.
	 */
	public static boolean isUniformColor(BufferedImage image, Rectangle rect) {
		try {
			image = cropToRectangle(image, rect);
			int startingColor = image.getRGB(0, 0);
			ScanStats stats = new ScanStats();
			// The variable named y runs across the width and is passed as the x coordinate, so
			// every pixel is still visited, column by column.
			for (int y = 0; y < image.getWidth(); y++)
				for (int x = 0; x < image.getHeight(); x++) {
					if (!isSimilarColor(startingColor, image.getRGB(y, x), 10, 20, 100, stats)) {
						return false;
					}
				}
			return true;
		} catch (Throwable e) {
			log.warn("problem in isSimilarColor", e);
			return false;
		}
	}

	/**
	 * Tests two colours channel by channel, red then green then blue, and returns false at the
	 * first absolute difference above maxDiffForIndividualSmall; it then checks their sum against
	 * maxDiffTotal. Each field of stats is written just before its test, so after an early false
	 * the last field written holds the failing difference. Example: 0x102030 against 0x152A30
	 * gives 5, 10 and 0, a total of 15, which passes limits of 10 and 20. A null stats is replaced
	 * by a local one.
	 */
	public static boolean isSimilarColor(int c1, int c2, int maxDiffForIndividualSmall, int maxDiffTotal,
			int maxTotalIgnoredDifferences, ScanStats stats) {
		int partA = Math.abs(((c1 >> 16) & 0xFF) - ((c2 >> 16) & 0xFF));
		if (stats == null) {
			stats = new ScanStats();
		}
		stats.matched = partA;
		if (partA > maxDiffForIndividualSmall) {
			return false;
		}
		int partB = Math.abs(((c1 >> 8) & 0xFF) - ((c2 >> 8) & 0xFF));
		stats.skipped = partB;
		if (partB > maxDiffForIndividualSmall) {
			return false;
		}
		int partC = Math.abs((c1 & 0xFF) - (c2 & 0xFF));
		stats.failed = partC;
		if (partC > maxDiffForIndividualSmall) {
			return false;
		}
		stats.total = partA + partB + partC;
		if (stats.total > maxDiffTotal) {
			return false;
		}
		stats.ignored += stats.ignored;
		if (stats.ignored > maxTotalIgnoredDifferences) {
			return false;
		}
		return true;
	}

	/**
	 * Tallies a colour with its alpha masked off, so pixels that differ only in alpha share one
	 * entry, keyed by Color equality.
	 */
	private static void countColor(int color, HashMap<Color, ColorCount> colors) {
		Color col = new Color(color & 0xffffff);
		ColorCount count = colors.get(col);
		if (count == null) {
			count = new ColorCount();
			count.color = col;
			colors.put(col, count);
		}
		count.count++;
	}

	/**
	 * Orders colours for a palette. It lists every pixel colour not found on the border, in the
	 * order of DescendingCountOrderComparator, followed by the border colours in the order of
	 * AscendingCountComparator. Lists longer than ten are cut to their first nine entries, and if
	 * white leads the list it is moved to the end. Alpha is ignored throughout.
	 */
	public static Color[] getDominantColors(BufferedImage image) {
		HashMap<Color, ColorCount> borderColors = new HashMap<Color, ColorCount>();
		for (int x = 0; x < image.getWidth(); x++) {
			countColor(image.getRGB(x, 0), borderColors);
			countColor(image.getRGB(x, image.getHeight() - 1), borderColors);
		}
		for (int y = 0; y < image.getHeight(); y++) {
			countColor(image.getRGB(0, y), borderColors);
			countColor(image.getRGB(image.getWidth() - 1, y), borderColors);
		}

		HashMap<Color, ColorCount> colors = new HashMap<Color, ColorCount>();
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				Color col = new Color(image.getRGB(x, y) & 0xffffff);
				ColorCount count = colors.get(col);
				if (count == null) {
					count = new ColorCount();
					count.color = col;
					colors.put(col, count);
				}
				count.count++;
			}
		}
		ColorCount[] colorCounts = colors.values().toArray(new ColorCount[colors.size()]);
		Arrays.sort(colorCounts, new DescendingCountOrderComparator());

		ColorCount[] borderColorCounts = borderColors.values().toArray(new ColorCount[borderColors.size()]);
		Arrays.sort(borderColorCounts, new AscendingCountComparator());

		ArrayList<Color> list = new ArrayList<Color>();
		for (ColorCount colorCount : colorCounts) {
			// Border membership is checked in the map, so a colour that appears anywhere on the
			// border is placed only in the second group.
			if (!borderColors.containsKey(colorCount.color)) {
				list.add(colorCount.color);
			}
		}
		for (ColorCount colorCount : borderColorCounts) {
			list.add(colorCount.color);
		}
		if (list.size() > 10) {
			ArrayList<Color> list2 = new ArrayList<Color>();
			list2.addAll(list.subList(0, 9));
			list.clear();
			list.addAll(list2);
		}
		if (list.get(0).equals(Color.white)) {
			list.add(list.remove(0));
		}
		return list.toArray(new Color[0]);
	}

	/**
	 * Replaces pixels equal to c, compared as full ARGB ints, with replaceWith. The output is RGB,
	 * so alpha is dropped from every pixel. On an opaque image, c must carry the 0xFF alpha byte
	 * to match, for example 0xFFFFFFFF for white.
	 */
	public static BufferedImage replaceColor(BufferedImage image, int c, int replaceWith) {
		BufferedImage after = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int color = image.getRGB(x, y);
				if (color == c) {
					color = replaceWith;
				}
				after.setRGB(x, y, color);
			}
		}
		return after;
	}

	/**
	 * Keeps pixels whose RGB value equals match, ignoring alpha, and sets every other pixel to
	 * replaceWith in a new RGB image.
	 */
	public static BufferedImage replaceNonMatchingColor(BufferedImage image, int match, int replaceWith) {
		BufferedImage after = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int color = image.getRGB(x, y);
				if (!isSameRgb(color, match)) {
					color = replaceWith;
				}
				after.setRGB(x, y, color);
			}
		}
		return after;
	}

	/**
	 * Renders an Image into a new ARGB buffer; applyPixelFilter uses it to turn the filtered
	 * Toolkit image into a BufferedImage.
	 */
	private static BufferedImage toArgbImage(Image image) {
		BufferedImage bufferImage = new BufferedImage(image.getWidth(null), image.getHeight(null),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bufferImage.createGraphics();
		g2.drawImage(image, 0, 0, null);
		g2.dispose(); // Free allocated resources for the 2D graphic context
		return bufferImage;
	}

	/**
	 * Passes the image's pixels through a ColorMaskFilter built from what, using a
	 * FilteredImageSource and the default Toolkit, then copies the filtered image into an ARGB
	 * BufferedImage.
	 */
	public static BufferedImage applyPixelFilter(BufferedImage image, int what) {
		ImageFilter filter = new ColorMaskFilter(what);
		ImageProducer producer = new FilteredImageSource(image.getSource(), filter);
		Image mask = Toolkit.getDefaultToolkit().createImage(producer);
		return toArgbImage(mask);
	}

	/**
	 * Returns true when the small image placed at loc stays inside the big one at the right and
	 * bottom edges; only those far edges are checked. Example: in a 100x100 image, a 10x10 image
	 * at (95, 0) fails, while at (90, 0) it fits.
	 */
	public static boolean fitsAt(BufferedImage smallImage, Point loc, BufferedImage bigImage) {
		if (loc.x + smallImage.getWidth() > bigImage.getWidth()) {
			return false;
		}
		if (loc.y + smallImage.getHeight() > bigImage.getHeight()) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true for a point inside the image, using half-open bounds of 0 to width - 1 and 0 to
	 * height - 1; a null image or point gives false.
	 */
	public static boolean containsPoint(BufferedImage image, Point pt) {
		if (image == null || pt == null) {
			return false;
		}
		if (pt.x >= 0 && pt.y >= 0 && pt.x < image.getWidth() && pt.y < image.getHeight()) {
			return true;
		}
		return false;
	}

	/**
	 * Same bounds test as containsPoint, but for raw coordinates and without a null check.
	 */
	public static boolean isInBounds(BufferedImage mask, int x, int y) {
		if (x >= 0 && y >= 0 && x < mask.getWidth() && y < mask.getHeight()) {
			return true;
		}
		return false;
	}

	/**
	 * Reads an image from the stream, scales it with bilinear interpolation to fit inside width x
	 * height while keeping its aspect ratio, and writes it to destination as a JPEG at full
	 * quality. Example: a 400x100 image in a 200x200 box has a ratio of 4 against 1, so the output
	 * is 200x50. Every failure is rethrown unchecked, including the null image that ImageIO.read
	 * returns when no reader matches.
	 */
	public static void saveResizedJpeg(InputStream is, int width, int height, File destination) {
		try {
			BufferedInputStream bif = new BufferedInputStream(is);
			Image image = ImageIO.read(bif);

			int w = width;
			int h = height;
			// If the box is relatively narrower than the image, the width is kept and the height
			// derived; otherwise the height is kept and the width derived. Either way, the result
			// never exceeds the box.
			double ratio = ((double) w) / h;
			double imageRatio = ((double) image.getWidth(null)) / image.getHeight(null);
			if (ratio < imageRatio) {
				// Scale to fit width means reduce height
				h = (int) (w / imageRatio);
			} else {
				// Scale to fit height means reduce width
				w = (int) (h * imageRatio);
			}

			// The target is RGB, so any transparency in the source is flattened. The JPEG is
			// encoded into memory first and then written to the file in one call.
			BufferedImage bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bufferedImage.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, w, h, null);
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(bOut);
			JPEGEncodeParam jpgParam = encoder.getDefaultJPEGEncodeParam(bufferedImage);
			// The quality evaluates to 100 / 100, which is 1.0.
			jpgParam.setQuality(Math.max(0, Math.min(100, 100)) / 100.0f, false);
			encoder.setJPEGEncodeParam(jpgParam);
			encoder.encode(bufferedImage);
			FileOutputStream f = new FileOutputStream(destination);
			f.write(bOut.toByteArray());
			f.flush();
			f.close();

		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Converts the input to ARGB if it is not already a BufferedImage, then fits it inside width x
	 * height, keeping the aspect ratio.
	 */
	public static BufferedImage resizeImage(Image imgInput, int width, int height) {
		BufferedImage bufferedImage = toBufferedImageOfType(imgInput, BufferedImage.TYPE_INT_ARGB);
		return resizeKeepAspect(bufferedImage, width, height, BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * Works like resizeImage but uses type for the conversion; an input that is already a
	 * BufferedImage keeps its own type.
	 */
	public static BufferedImage resizeImageWithType(Image imgInput, int width, int height, final int type) {
		BufferedImage bufferedImage = toBufferedImageOfType(imgInput, type);
		return resizeKeepAspect(bufferedImage, width, height, type);
	}

	/**
	 * Fits the image inside the box, keeping its aspect ratio, through resizeKeepAspect.
	 */
	public static BufferedImage fitInto(BufferedImage image, int width, int height) {
		return resizeKeepAspect(image, width, height, BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * Returns a BufferedImage input unchanged, as the same object and type. Any other Image is
	 * drawn into a new buffer of the requested type.
	 */
	public static BufferedImage toBufferedImageOfType(Image image, int type) {
		BufferedImage bi;
		if (image instanceof BufferedImage) {
			bi = (BufferedImage) image;
		} else {
			bi = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
			Graphics2D g = bi.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
		}
		return bi;
	}

	/**
	 * Uses the same box fit as saveResizedJpeg: in a 300x300 box, a 400x100 image becomes 300x75
	 * and a 100x400 image becomes 75x300. Scalr then resizes the image, and the source's
	 * properties are copied onto the result.
	 */
	public static BufferedImage resizeKeepAspect(BufferedImage image, int width, int height, final int type) {
		int w = width;
		int h = height;
		double ratio = ((double) w) / h;
		double imageRatio = ((double) image.getWidth(null)) / image.getHeight(null);
		if (ratio < imageRatio) {
			// Scale to fit width means reduce height
			h = (int) (w / imageRatio);
		} else {
			// Scale to fit height means reduce width
			w = (int) (h * imageRatio);
		}
		return copyProperties(Scalr.resize(image, w, h), image);
	}

	/**
	 * Carries properties from source onto the resized buffer. A PropertiedImage passes its whole
	 * property table along. Any other image is queried for each ImageProperty name, and only
	 * values that are defined and non-null are collected. When none are found, the buffer is
	 * returned unwrapped.
	 */
	private static BufferedImage copyProperties(BufferedImage buffer, BufferedImage source) {
		if (source instanceof PropertiedImage) {
			return withProperties(buffer, ((PropertiedImage) source).getProperties());
		} else {
			Hashtable<String, Object> props = new Hashtable<String, Object>();
			for (ImageProperty property : ImageProperty.values()) {
				Object value = source.getProperty(property.toString());
				if ((value != null) && (value != Image.UndefinedProperty)) {
					property.putIntoHashtable(props, value);
				}
			}
			return props.isEmpty() ? buffer : withProperties(buffer, props);
		}
	}

	/**
	 * Wraps the image with the given property table in a PropertiedImage.
	 */
	public static PropertiedImage withProperties(BufferedImage image, Hashtable<String, ?> props) {
		return new PropertiedImage(image, props);
	}

	/**
	 * Finds the brightest and darkest pixels of the area and returns true when no pixel lies more
	 * than 90 away, in RGB space, from the straight line through those two colours. getSubimage
	 * throws when the area leaves the image.
	 */
	public static boolean hasContrast(BufferedImage image, Rectangle area) {
		BufferedImage imgRect = image.getSubimage(area.x, area.y, area.width,
				area.height);
		Point[] pts = findExtremeColorPoints(imgRect);
		if (hasColorBeyond(imgRect.getRGB(pts[0].x, pts[0].y), imgRect.getRGB(pts[1].x, pts[1].y), imgRect, 90)) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Tests whether any corner of either rectangle lies inside the other, visiting the top-left,
	 * top-right, bottom-right and bottom-left corners in turn with one moving Point. Example: for
	 * (0,0,10,10) and (5,5,10,10), the first corner tested, (5,5), is inside the first rectangle,
	 * so the result is true.
	 */
	public static boolean rectanglesOverlap(Rectangle rect1, Rectangle rect2) {
		Point pt = new Point(rect2.x, rect2.y);
		if (rect1.contains(pt))
			return true;
		pt.x = rect2.x + rect2.width;
		if (rect1.contains(pt))
			return true;
		pt.y = pt.y + rect2.height;
		if (rect1.contains(pt))
			return true;
		pt.x = rect2.x;
		if (rect1.contains(pt))
			return true;

		{
			pt.x = rect1.x;
			pt.y = rect1.y;
		}
		if (rect2.contains(pt))
			return true;
		pt.x = rect1.x + rect1.width;
		if (rect2.contains(pt))
			return true;
		pt.y = pt.y + rect1.height;
		if (rect2.contains(pt))
			return true;
		pt.x = rect1.x;
		if (rect2.contains(pt))
			return true;

		return false;
	}

	/**
	 * Stretches brightness to the full range. It finds the darkest and brightest pixels by channel
	 * sum, then maps each pixel's channel average linearly, with the darkest average going to 0
	 * and the brightest to 255, optionally inverted. Example: with a darkest average of 20 and a
	 * brightest of 220, a pixel averaging 120 becomes 127. When the two averages are equal, diff
	 * is zero, 0 / 0.0 is NaN, and the int cast gives 0, so the whole image becomes black, or
	 * white with inverse.
	 */
	public static BufferedImage toGrayscale(BufferedImage image, boolean inverse) {
		int darkestR = 255;
		int darkestG = 255;
		int darkestB = 255;
		int brightestR = 0;
		int brightestG = 0;
		int brightestB = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				int rgb = image.getRGB(x, y);
				int r = (rgb >> 16) & 0xFF;
				int g = (rgb >> 8) & 0xFF;
				int b = rgb & 0xFF;
				// Ties keep the first pixel found; the stored channels matter only through their
				// sum.
				if (r + g + b < darkestR + darkestG + darkestB) {
					darkestR = r;
					darkestG = g;
					darkestB = b;
				}
				if (r + g + b > brightestR + brightestG + brightestB) {
					brightestR = r;
					brightestG = g;
					brightestB = b;
				}
			}
		int darkestColor = (darkestR + darkestG + darkestB) / 3;
		int brightestColor = (brightestR + brightestG + brightestB) / 3;
		double diff = brightestColor - darkestColor;
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);

		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				int rgb = image.getRGB(x, y);
				int col = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
				col = (int) ((col - darkestColor) / diff * 255);
				final int color = inverse ? 255 - col : col;
				result.setRGB(x, y, (color << 16) + (color << 8) + (color << 0));
			}
		return result;
	}

	/**
	 * Chooses the inversion for toGrayscale by comparing the mean channel sum of the edge pixels
	 * with that of the whole image. A border darker than the average is inverted, so the border
	 * ends up toward the bright end. Images two pixels wide or narrower skip the test and are
	 * never inverted, and corner pixels are counted twice in the border mean.
	 */
	public static BufferedImage toGrayscaleAuto(final BufferedImage image) {
		if (image.getWidth() > 2) {
			double averageBorderColor = 0;
			int n = 0;
			for (int x = 0; x < image.getWidth(); x++) {
				int color = image.getRGB(x, 0);
				int color2 = image.getRGB(x, image.getHeight() - 1);
				averageBorderColor += (color & 0xff) + ((color >> 8) & 0xff) + ((color >> 16) & 0xff);
				n++;
				averageBorderColor += (color2 & 0xff) + ((color2 >> 8) & 0xff) + ((color2 >> 16) & 0xff);
				n++;
			}
			for (int y = 0; y < image.getHeight(); y++) {
				int color = image.getRGB(0, y);
				int color2 = image.getRGB(image.getWidth() - 1, y);
				averageBorderColor += (color & 0xff) + ((color >> 8) & 0xff) + ((color >> 16) & 0xff);
				n++;
				averageBorderColor += (color2 & 0xff) + ((color2 >> 8) & 0xff) + ((color2 >> 16) & 0xff);
				n++;
			}
			averageBorderColor /= n;
			double totalGreyScaleLevel = 0f;
			for (int y = 0; y < image.getHeight(); y++)
				for (int x = 0; x < image.getWidth(); x++) {
					int rgb = image.getRGB(x, y);
					totalGreyScaleLevel += (rgb & 0xff) + ((rgb >> 8) & 0xff) + ((rgb >> 16) & 0xff);
				}
			// Both means are sums of three channels, so they are compared on the same scale of 0
			// to 765.
			totalGreyScaleLevel /= image.getHeight() * image.getWidth();

			boolean borderIsDarker = averageBorderColor < totalGreyScaleLevel;
			return toGrayscale(image, borderIsDarker);
		} else {
			return toGrayscale(image, false);
		}
	}

	/**
	 * Returns the distance in RGB space from colour 3 to the straight line through colours 1 and
	 * 2, which is the height of the triangle they span. bc and ab are the two sides from colour 1;
	 * the fraction gives the length along the line from colour 1 to the foot of the perpendicular,
	 * and Pythagoras gives the height. Example: colours (0,0,0), (100,0,0) and (50,30,0) give bc
	 * 58.31, ac 58.31 and ab 100, so the foot is at 50 and the height is 30. When colours 1 and 2
	 * are equal, ab is 0 and the result is NaN.
	 */
	public static double triangleHeight(int r1, int g1, int b1, int r2, int g2, int b2, int r3, int g3, int b3) {
		final double bc = colorDistance(r1, g1, b1, r3, g3, b3);
		final double ac = colorDistance(r2, g2, b2, r3, g3, b3);
		final double ab = colorDistance(r2, g2, b2, r1, g1, b1);
		return Math.sqrt(bc * bc - Math.pow((bc * bc - ac * ac + ab * ab) / (2 * ab), 2));
	}

	/**
	 * Returns true at the first pixel whose colour lies more than where away from the line through
	 * c1 and c2, measured by triangleHeight. A NaN distance compares as false, so when c1 equals
	 * c2 no pixel is reported as beyond.
	 */
	public static boolean hasColorBeyond(int c1, int c2, BufferedImage imgRect, int where) {
		int r1 = (c1 >> 16) & 0xff;
		int g1 = (c1 >> 8) & 0xff;
		int b1 = (c1 >> 0) & 0xff;
		int r3 = (c2 >> 16) & 0xff;
		int g3 = (c2 >> 8) & 0xff;
		int b3 = (c2 >> 0) & 0xff;
		for (int y = 0; y < imgRect.getHeight(); y++)
			for (int x = 0; x < imgRect.getWidth(); x++) {
				int c = imgRect.getRGB(x, y);
				int r2 = (c >> 16) & 0xff;
				int g2 = (c >> 8) & 0xff;
				int b2 = (c >> 0) & 0xff;
				final double length = triangleHeight(r1, g1, b1, r3, g3, b3, r2, g2, b2);
				if (length > where) {
					return true;
				}
			}
		return false;
	}

	/**
	 * Shifts each pixel's 24-bit RGB value up by 0x111111, wrapping past 0xFFFFFF; unoffsetImage
	 * reverses the shift. The alpha byte written is zero.
	 */
	public static BufferedImage offsetImage(BufferedImage image) {
		if (image == null) {
			return null;
		}
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				result.setRGB(x, y, offsetColor(image.getRGB(x, y) & 0x00FFFFFF));
			}
		return result;
	}

	/**
	 * Adds 0x111111 modulo 2^24. For example, 0xFFFFFF becomes 0x1111110, which exceeds the range,
	 * so subtracting 0x1000000 gives 0x111110.
	 */
	private static int offsetColor(int color) {
		color += 0x111111;
		if (color > 0x00FFFFFF) {
			color -= 0x00FFFFFF + 1;
			color &= 0x00FFFFFF;
		}
		return color;
	}

	/**
	 * Reverses offsetColor. For example, 0x111110 minus 0x111111 is -1, so adding 0x1000000 gives
	 * 0xFFFFFF. A result of exactly 0 also takes this branch and is masked back to 0.
	 */
	private static int unoffsetColor(int color) {
		color -= 0x111111;
		if (color <= 0) {
			color += 0x00FFFFFF + 1;
			color &= 0x00FFFFFF;
		}
		return color;
	}

	/**
	 * Applies unoffsetColor to every pixel, reversing offsetImage.
	 */
	public static BufferedImage unoffsetImage(BufferedImage image) {
		if (image == null) {
			return null;
		}
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				result.setRGB(x, y, unoffsetColor(image.getRGB(x, y) & 0x00FFFFFF));
			}
		return result;
	}

	/**
	 * Groups pixels greedily into colour clusters. Each pixel joins the first existing key found
	 * strictly within maxDifference by rgbDistance; otherwise it starts a new key. Returns false
	 * as soon as there are more than maxColors clusters. The keys come from HashMap iteration, so
	 * the cluster a pixel joins does not follow insertion order. Example: with maxDifference 30,
	 * black and 0x101010 are 27 apart and share a cluster.
	 */
	public static boolean hasAtMostColors(BufferedImage testRectImage, int maxColors, int maxDifference) {
		HashMap<Integer, Integer> colorCount = new HashMap<Integer, Integer>();
		for (int y = 0; y < testRectImage.getHeight(); y++) {
			for (int x = 0; x < testRectImage.getWidth(); x++) {
				int rgb = testRectImage.getRGB(x, y);
				boolean match = false;
				for (int c : colorCount.keySet()) {
					if (rgbDistance(c, rgb) < maxDifference) {
						colorCount.put(c, colorCount.get(c) + 1);
						match = true;
						break;
					}
				}
				if (!match) {
					log.warn("Found new at x=" + x + " y=" + y);
					colorCount.put(rgb, 1);
				}
				if (colorCount.size() > maxColors) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Euclidean RGB distance between two packed colours, ignoring alpha and truncated to an int;
	 * black to white gives 441.
	 */
	public static int rgbDistance(int rgb1, int rgb2) {
		int r1 = (rgb1 >> 16) & 0xff;
		int g1 = (rgb1 >> 8) & 0xff;
		int b1 = (rgb1 >> 0) & 0xff;
		int r2 = (rgb2 >> 16) & 0xff;
		int g2 = (rgb2 >> 8) & 0xff;
		int b2 = (rgb2 >> 0) & 0xff;
		return (int) colorDistance(r1, g1, b1, r2, g2, b2);
	}

	/**
	 * Returns the brightest pixel at index 0 and the darkest at index 1, measured by channel sum,
	 * keeping the first one found on ties. Both points start at (0,0), and a pixel that raises the
	 * maximum is not tested against the minimum in the same step.
	 */
	private static Point[] findExtremeColorPoints(BufferedImage loc) {
		Point min = new Point(0, 0);
		Point max = new Point(0, 0);
		int minLightness = 255 + 255 + 255;
		int maxLightness = 0;
		for (int y = 0; y < loc.getHeight(); y++)
			for (int x = 0; x < loc.getWidth(); x++) {
				int rgb = loc.getRGB(x, y);
				int darkness = ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + ((rgb >> 0) & 0xff);
				if (darkness > maxLightness) {
					maxLightness = darkness;
					max.x = x;
					max.y = y;
				} else if (darkness < minLightness) {
					minLightness = darkness;
					min.x = x;
					min.y = y;
				}
			}
		return new Point[] { max, min };
	}

	/**
	 * Straight-line distance between two colours in RGB space: 0 for equal colours, and sqrt(3 x
	 * 255^2), about 441.67, for black against white.
	 */
	public static double colorDistance(int r1, int g1, int b1, int r2, int g2, int b2) {
		int rr = r1 - r2;
		int rg = g1 - g2;
		int rb = b1 - b2;
		return Math.sqrt(rr * rr + rg * rg + rb * rb);
	}

	/**
	 * Draws the image scaled by scaleValue into a new ARGB image whose size is truncated; for
	 * example, 101x51 at 0.5 gives 50x25. A factor that truncates a side to zero makes the
	 * BufferedImage constructor throw.
	 */
	public static BufferedImage scaleBy(BufferedImage img, double scaleValue) {
		BufferedImage imageOut = new BufferedImage((int) (img.getWidth() * scaleValue),
				(int) (img.getHeight() * scaleValue), BufferedImage.TYPE_INT_ARGB);
		Graphics g = imageOut.createGraphics();
		g.drawImage(img, 0, 0, imageOut.getWidth(), imageOut.getHeight(), null);

		return imageOut;
	}

	/**
	 * Works like scaleBy but draws into an RGB image, so alpha is lost, with speed rendering on
	 * and antialiasing off.
	 */
	public static BufferedImage scaleByFast(BufferedImage img, double scaleValue) {
		BufferedImage imageOut = new BufferedImage((int) (img.getWidth() * scaleValue),
				(int) (img.getHeight() * scaleValue), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = imageOut.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.drawImage(img, 0, 0, imageOut.getWidth(), imageOut.getHeight(), null);

		return imageOut;
	}

	/**
	 * Checks that unoffsetColor reverses offsetColor for every 24-bit value and prints any value
	 * that fails.
	 */
	public static void main(String[] args) {
		for (int k = 0; k <= 0xffffff; k++) {
			if (unoffsetColor(offsetColor(k)) != k) {
				System.out.println("Value " + k);
				System.out.println("ERROR");
			}
		}
	}

	/**
	 * Deletes the file, then writes the image with the first PNG writer whose default metadata for
	 * an RGB image is writable and supports the standard format, storing the DPI through setDpi.
	 * Writers that fail these checks are skipped, and if none passes, nothing is written. The
	 * stream is closed in the finally block even when writing throws.
	 */
	public static void saveAsPng(File file, BufferedImage image, int dpi) throws IOException {
		file.delete();

		String pngFileFormat = "png";
		ImageWriter writer = null;
		Iterator iter = ImageIO.getImageWritersByFormatName(pngFileFormat);
		while (iter.hasNext()) {
			writer = (ImageWriter) iter.next();

			ImageWriteParam iwp = writer.getDefaultWriteParam();
			ImageTypeSpecifier type = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
			IIOMetadata metadata = writer.getDefaultImageMetadata(type, iwp);

			if (metadata.isReadOnly() || !metadata.isStandardMetadataFormatSupported()) {
				continue;
			}

			setDpi(metadata, dpi);

			final ImageOutputStream stream = ImageIO.createImageOutputStream(file);
			try {
				writer.setOutput(stream);
				writer.write(metadata, new IIOImage(image, null, metadata), iwp);
			} finally {
				stream.close();
			}

			break;
		}
	}

	/**
	 * Centimetres per inch, used by setDpi to turn dots per inch into a per-millimetre value.
	 */
	static double cmPerInch = 2.54;

	/**
	 * Merges a standard-format Dimension node into the metadata, putting dpi / 10 / 2.54 into both
	 * HorizontalPixelSize and VerticalPixelSize; 300 dpi gives about 11.81. mergeTree throws
	 * IIOInvalidTreeException if it rejects the tree.
	 */
	private static void setDpi(IIOMetadata metadata, int dpi) throws IIOInvalidTreeException {

		// for PNG, it's dots per millimeter
		double dotsPerMilli = 1.0 * dpi / 10 / cmPerInch;

		IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
		horiz.setAttribute("value", Double.toString(dotsPerMilli));

		IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
		vert.setAttribute("value", Double.toString(dotsPerMilli));

		IIOMetadataNode dim = new IIOMetadataNode("Dimension");
		dim.appendChild(horiz);
		dim.appendChild(vert);

		IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
		root.appendChild(dim);

		metadata.mergeTree("javax_imageio_1.0", root);
	}

	/**
	 * Names a colour from three brightness flags: red counts as bright from 100, and green and
	 * blue from 50. The eight branches cover every combination of the flags. Example: 0x804020 has
	 * red 128 and green 64 bright but blue 32 not, so it is YELLOW.
	 */
	public static ColorName classifyColor(int color) {
		// Integer.MIN_VALUE is treated as no colour and answered with UNKNOWN.
		if (color == Integer.MIN_VALUE) {
			return ColorName.UNKNOWN;
		}
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = (color >> 0) & 0xff;
		boolean rBright = r >= 100;
		boolean gBright = g >= 50;
		boolean bBright = b >= 50;
		if (rBright && !gBright && !bBright) {
			return ColorName.RED;
		} else if (!rBright && gBright && !bBright) {
			return ColorName.GREEN;
		} else if (!rBright && !gBright && bBright) {
			return ColorName.BLUE;
		} else if (rBright && gBright && bBright) {
			return ColorName.WHITE;
		} else if (!rBright && !gBright && !bBright) {
			return ColorName.BLACK;
		} else if (rBright && gBright && !bBright) {
			return ColorName.YELLOW;
		} else if (!rBright && gBright && bBright) {
			return ColorName.CYAN;
		} else if (rBright && !gBright && bBright) {
			return ColorName.MAGENTA;
		}
		return ColorName.UNKNOWN;
	}

	/**
	 * Returns true when two images of equal size differ, ignoring alpha, in no more than the given
	 * percentage of pixels. Null images give false, and the same object gives true. A percentage
	 * outside 1 to 100 becomes 0, so any differing pixel fails. Example: a 100x100 image at 5
	 * percent allows 500 differing pixels and returns false on the 501st.
	 */
	public static boolean isSimilarImage(BufferedImage image, BufferedImage other, int maxDifferencePercentage) {
		if (image == null || other == null) {
			return false;
		}
		if (image == other) {
			return true;
		}
		if (image.getWidth() != other.getWidth() || image.getHeight() != other.getHeight()) {
			return false;
		}
		if (maxDifferencePercentage <= 0 || maxDifferencePercentage > 100) {
			maxDifferencePercentage = 0;
		}
		int maxDifference = (int) (image.getHeight() * image.getWidth() * (maxDifferencePercentage / 100.0));
		int diffs = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				if ((image.getRGB(x, y) & 0x00FFFFFF) != (other.getRGB(x, y) & 0x00FFFFFF)) {
					diffs++;
					if (diffs > maxDifference) {
						return false;
					}
				}
			}
		return true;
	}

	/**
	 * Returns true when rectanglesOverlap reports an overlap between testRect and any listed
	 * rectangle; an empty list gives false.
	 */
	public static boolean overlapsAny(ArrayList<Rectangle> otherRects, Rectangle testRect) {
		for (Rectangle r : otherRects) {
			if (rectanglesOverlap(r, testRect)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when any listed rectangle contains the point, with edges judged by
	 * Rectangle.contains.
	 */
	public static boolean containsAnyPoint(ArrayList<Rectangle> otherRects, Point point) {
		for (Rectangle r : otherRects) {
			if (r.contains(point)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns x + width of the first listed rectangle that contains the point, so list order
	 * decides between overlapping rectangles; returns -1 when none contains it.
	 */
	public static int getRightEdge(ArrayList<Rectangle> otherRects, Point point) {
		for (Rectangle r : otherRects) {
			if (r.contains(point)) {
				return (int) (r.getX() + r.getWidth());
			}
		}
		return -1;
	}

	/**
	 * Writes a PNG with PngEncoder and falls back to ImageIO when the encoder returns null. Any
	 * failure is rethrown unchecked.
	 */
	public static void savePng(BufferedImage img, File destination) {
		try {
			byte[] pngBytes = new PngEncoder(img).pngEncode();
			if (pngBytes != null) {
				FileOutputStream fos = new FileOutputStream(destination);
				IOUtils.write(pngBytes, fos);
				fos.close();
			} else {
				ImageIO.write(img, "png", destination);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}

	/**
	 * Works like savePng but returns false, instead of failing, for a null destination or a
	 * missing parent directory. The parent check applies only when PngEncoder produced bytes, not
	 * on the ImageIO fallback. Other failures are still rethrown unchecked.
	 */
	public static boolean trySavePng(BufferedImage img, File destination) {
		try {
			if (destination == null) {
				return false;
			}
			byte[] pngBytes = new PngEncoder(img, false, 0, 9).pngEncode();
			if (pngBytes != null) {
				// A bare relative destination is resolved against the working directory before its
				// parent directory is checked.
				File parentFile = destination.getAbsoluteFile().getParentFile();
				if (parentFile.exists()) {
					FileOutputStream fos = new FileOutputStream(destination);
					IOUtils.write(pngBytes, fos);
					fos.close();
					return true;
				} else {
					return false;
				}
			} else {
				ImageIO.write(img, "png", destination);
				return true;
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Decodes the bytes, fits the image inside width x height with fitInto, and re-encodes it as
	 * JPEG through ImageIO. A decode or resize failure is logged at debug level and returns null,
	 * including the null image produced when no reader recognises the bytes; an IOException while
	 * writing does the same.
	 */
	public static byte[] resizeJpegBytes(final byte[] origBytes, final int width, final int height) {
		BufferedImage image = null;
		InputStream in = null;
		in = new ByteArrayInputStream(origBytes);
		try {
			image = ImageUtils.fitInto(ImageIO.read(in), width, height);
		} catch (Exception e) {
			log.debug("Error during resize", e);
			return null;
		}
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", baos);
			baos.flush();
			final byte[] imageBytes = baos.toByteArray();
			baos.close();
			return imageBytes;
		} catch (IOException e) {
			log.debug("Error during resize", e);
			return null;
		}
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked, so at run time the original throwable is thrown unchanged.
		// Callers write throw sneakyThrow(e), which marks the branch as ending even though the
		// method never returns.
		throw (T) thrown;
	}

}
