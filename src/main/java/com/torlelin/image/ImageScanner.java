package com.torlelin.image;

import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.image.matcher.ContrastMatcher;
import com.torlelin.licenseutil.LicenseUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Walks a region of an image point by point, tracks which rectangles placed templates already
 * cover, and groups placed templates into text lines.
 */
public class ImageScanner {

	protected Rectangle rec;
	protected BufferedImage image;
	private int scanX = 0;
	private int scanY = 0;
	private HashMap<Point, TemplateImageApi> placed = new HashMap<Point, TemplateImageApi>();
	private ArrayList<Rectangle> occupied = new ArrayList<Rectangle>();
	private ArrayList<ImageTextLine> textLines = new ArrayList<ImageTextLine>();
	private ArrayList<Point> markedPoints = new ArrayList<Point>();
	private boolean hasMarkedPoints = false;
	private int markIndex = 0;
	private int maxBottom = -1;

	public ImageScanner(BufferedImage srcImage, Rectangle limit) {
		rec = limit;
		image = srcImage;
	}

	// sums the RGB values of all pixels in the scan region
	public int sumPixels() {
		int sum = 0;

		for (int y = 0; y < rec.height; y++) {
			for (int x = 0; x < rec.width; x++) {
				sum = sum + image.getRGB(rec.x + x, rec.y + y);
			}
		}

		return sum;
	}

	// collects the cached click points of the given templates, shifted into
	// the scan region, so that nextPoint can offer them first
	public void markPoints(ArrayList<TemplateImageApi> ignore) {
		// Points come from the shared ClickPointCache and are stored relative to the region, so
		// they are shifted back by the region origin here.
		markedPoints = new ArrayList<Point>();

		for (TemplateImageApi template : ignore) {
			Point[] points = ClickPointCache.getInstance().getPoints(template);

			if (points != null) {
				for (Point point : points) {
					markedPoints.add(new Point(point.x + rec.x, point.y + rec.y));
				}
			}
		}

		if (markedPoints.size() > 0) {
			hasMarkedPoints = true;
			markIndex = 0;
		} else {
			hasMarkedPoints = false;
		}
	}

	// calculates the next scan position in the image
	// implements a simple y outer x inner loop for the moment
	public Point nextPoint() {
		// Scan order is row by row; occupied stretches are skipped by jumping to their right edge,
		// and null is returned once the whole region has been walked.
		while (scanY < rec.height) {
			if (scanX >= rec.width) {
				scanX = 0;
				scanY++;
			}

			while (scanX < rec.width) {
				// find the next point that is not marked or has been not
				// searched yet
				while (hasMarkedPoints && (markIndex < markedPoints.size())) {
					Point marked = markedPoints.get(markIndex);
					markIndex++;
					// Marked points already passed by the scan or inside an occupied rectangle are
					// dropped.
					int markCode = marked.x * image.getWidth() + marked.y;

					if ((scanX * image.getWidth() + scanY) >= markCode) {
						// did not hit this anymore
						continue;
					}

					if (ImageUtils.containsAnyPoint(occupied, marked)) {
						// was handled by a previous search
						continue;
					}

					return marked;
				}

				// we got here because we did not find any of the marked points
				// we continue searching for something more
				Point next = new Point(rec.x + scanX, rec.y + scanY);

				// check if position can still be interesting
				int recrx = getRightEdgeAt(next);
				if (recrx == -1) {
					// we are not occupied
					scanX = scanX + 1;
					return next;
				} else {
					// we are occupied
					// for the moment skip until at edge
					// next scan will start at edge, position 0
					scanX = recrx;
				}
			}
		}

		// everything scanned
		scanY = 0;
		return null;
	}

	public boolean isOccupied(Point point) {
		return ImageUtils.containsAnyPoint(occupied, point);
	}

	public int getRightEdgeAt(Point point) {
		return ImageUtils.getRightEdge(occupied, point);
	}

	/**
	 * A position already used is ignored, so the first template placed there wins.
	 */
	public void placeTemplate(TemplateImageApi template, Point position) {
		if (!placed.containsKey(position)) {
			ClickPointCache.getInstance().addPoint(template,
					new Point(position.x - rec.x, position.y - rec.y));
			placed.put(position, template);
			Rectangle posrec = new Rectangle(position.x, position.y, template
					.getWidth(), template.getHeight());
			
			// templates of the contrast matcher wider than two pixels occupy
			// one pixel less at the right edge
			if (template.getFilterType().equals(ContrastMatcher.getInstance())
					&& (template.getWidth() > 2))
				posrec.width--;
			
			occupied.add(posrec);
			if (posrec.y + posrec.height > maxBottom)
				maxBottom = posrec.y + posrec.height;

			addToTextLine(position, template);

			// add scan spare in front of us
			scanX = scanX + (template.getWidth() - 2);
		}
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	public int pixelAt(int x, int y) {
		return image.getRGB(rec.x + x, rec.y + y);
	}

	public int getWidth() {
		return rec.width;
	}

	public int getHeight() {
		return rec.height;
	}

	public boolean isInside(Point clickPoint, int width, int height) {
		if (clickPoint.x >= rec.x && clickPoint.y >= rec.y
				&& clickPoint.x + width <= rec.x + rec.width
				&& clickPoint.y + height <= rec.y + rec.height) {
			return true;
		}
		return false;
	}

	public BufferedImage getImage() {
		return this.image;
	}

	/**
	 * Index counts across lines in order; with lines holding 2 and 3 matches, index 3 gives the
	 * second match in the second line.
	 */
	public ImageRegion findNthRegion(String text, int index) {
		for (ImageTextLine line : textLines) {
			int regCnt = line.countRegionsByName(text);

			if (regCnt > index) {
				return line.findNthRegionByName(text, index);
			} else {
				index -= regCnt;
			}
		}

		return null;
	}

	public ArrayList<ImageRegion> getAllRegions() {
		ArrayList<ImageRegion> result = new ArrayList<ImageRegion>();

		for (ImageTextLine line : textLines) {
			result.addAll(line.getRegions());
		}

		return result;
	}

	public ArrayList<ImageRegion> findAllRegionsByName(String text) {
		ArrayList<ImageRegion> result = new ArrayList<ImageRegion>();

		for (ImageTextLine line : textLines) {
			int index = 0;

			while (true) {
				ImageRegion reg = line.findNthRegionByName(text, index);
				if (reg == null) {
					break;
				} else {
					result.add(reg);
					index++;
				}
			}
		}

		return result;
	}

	public ImageRegion findRegion(String text, boolean companionExclusive) {
		for (ImageTextLine line : textLines) {
			ImageRegion reg = line.findTextRegion(text, companionExclusive,
					image);
			if (reg != null) {
				return reg;
			}
		}

		return null;
	}

	public String getText() {
		StringBuffer result = new StringBuffer();

		for (ImageTextLine line : textLines) {
			result.append(line.getText());
			result.append(LicenseUtils.lineSeparator);
		}

		return result.toString();
	}

	private ImageTextLine lastLine() {
		if (textLines.size() == 0) {
			textLines.add(new ImageTextLine());
		}
		return textLines.get(textLines.size() - 1);
	}

	/**
	 * A template that does not fit the current line starts a new line.
	 */
	public void addToTextLine(Point pos, TemplateImageApi template) {
		ImageTextLine line = lastLine();

		if (!line.fitsWithin(pos, template)) {
			textLines.add(new ImageTextLine());
			line = lastLine();
		}

		line.addRegion(pos,
				ImageRegion.builder()
						.setLocation(pos)
						.setWidth(template.getWidth())
						.setHeight(template.getHeight())
						.setElementRef(template)
						.centerRegion()
						.anchorToCenter()
						.setDevice(
								new ScreenFrame(image,
										-1, null, "unknown")).build());
	}

	public int getScanX() {
		return scanX;
	}

	public void setScanX(int scanX) {
		this.scanX = scanX;
	}

	public int getScanY() {
		return scanY;
	}

	public void setScanY(int scanY) {
		this.scanY = scanY;
	}
}
