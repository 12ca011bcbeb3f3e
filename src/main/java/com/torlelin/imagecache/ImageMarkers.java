/*
 * Draws arrows, rectangles, circles and a crosshair onto images, red by default. The draw methods
 * return null for a null source and otherwise paint on a fresh copy from copyImage, leaving the
 * caller's image untouched. The rectangle, circle and crosshair methods return the unmarked copy
 * for null geometry. Arrow outlines come from createArrowShape, and clipping uses
 * findEdgeIntersections and lineIntersection to pull a tip lying outside the image back to the
 * border.
 */
package com.torlelin.imagecache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

public class ImageMarkers {
	/**
	 * Builds a seven-point arrow along the x axis, centered on the origin, then translates it to
	 * the midpoint and rotates it by the segment angle. From (0,0) to (100,0) with width 8, the
	 * shaft spans x -50 to 26 at y ±4, the wings sit at x 18, y ±24, and the tip is at 50.
	 * Translating by (50,0) then places the arrow from 0 to 100.
	 */
	public static Shape createArrowShape(Point fromPoint, Point toPoint, int arrowWidth) {
		double d = fromPoint.distance(toPoint);
	    Polygon arrowHead = new Polygon();

	    arrowHead.addPoint(-(int)d / 2, arrowWidth / 2);                     // top left
	    arrowHead.addPoint((int)d / 2 - arrowWidth * 3, arrowWidth / 2);     // top left on arrow bit
	    arrowHead.addPoint((int)d / 2 - arrowWidth * 4, arrowWidth *  3);    // top wing
	    arrowHead.addPoint((int)d / 2, 0);                               // point of arrow
	    arrowHead.addPoint((int)d / 2 - arrowWidth * 4, -arrowWidth * 3);   // bottom wing
	    arrowHead.addPoint((int)d / 2 - arrowWidth * 3, -arrowWidth / 2);    // bottom of arrow bit
	    arrowHead.addPoint(-(int)d / 2, -arrowWidth / 2);                    // bottom left

	    Point mp = midpoint(fromPoint, toPoint);

	    double theta = Math.atan2(toPoint.y - fromPoint.y, toPoint.x - fromPoint.x);

	    AffineTransform tx = new AffineTransform();
	    tx.translate(mp.x, mp.y);
	    tx.rotate(theta);

	    return tx.createTransformedShape(arrowHead);
	}

	private static Point midpoint(Point p1, Point p2) {
		return new Point((int) ((p1.x+p2.x)/2.0), (int)((p1.y+p2.y)/2.0));
	}

	/**
	 * copyData(null) allocates a new raster, and the color model and premultiplied flag are
	 * reused, so the copy keeps the source's pixel layout.
	 */
	public static BufferedImage copyImage(BufferedImage bi) {
		ColorModel cm = bi.getColorModel();
		boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		WritableRaster raster = bi.copyData(null);
		return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
	}
	
	public static BufferedImage drawRectangle(BufferedImage src, Rectangle fromRect) {
		return drawRectangle(src, fromRect, Color.RED);
	}

	public static BufferedImage drawArrow(BufferedImage src, Point p1, Point p2) {
		return drawArrowClipped(src, p1, p2, false);
	}
	public static BufferedImage drawArrowClipped(BufferedImage src, Point p1, Point p2, boolean clip) {
		return drawArrowWithHead(src, p1, p2, clip, 8, Color.RED);
	}
	
	public static BufferedImage drawArrowWithHead(BufferedImage src,
			Point fromPnt, Point toPnt, boolean clip, int size, Color color) {
		if (src == null) return null;
		Rectangle imgRect = new Rectangle(src.getWidth(), src.getHeight());
		// The tip moves to the first edge crossing, in top, bottom, left, right order, that lies
		// on the border and strictly between the endpoints in x or y. For (50,50) to (150,50) on a
		// 100x100 image, top and bottom are parallel and give null. The left edge gives (0,50),
		// which is not between the endpoints. The right edge gives (100,50), which is used.
		if (clip && !imgRect.contains(toPnt)) {
			Point[] crosses = findEdgeIntersections(new Line2D.Float(fromPnt, toPnt), imgRect);
			for (Point c: crosses) {
				if (c != null && c.x >= imgRect.x && c.x <= imgRect.x + imgRect.width
					&& c.y >= imgRect.y && c.y <= imgRect.y + imgRect.height && (
					fromPnt.x > c.x && toPnt.x < c.x || fromPnt.x < c.x && toPnt.x > c.x || 
					fromPnt.y > c.y && toPnt.y < c.y || fromPnt.y < c.y && toPnt.y > c.y)) {
					toPnt = c;
					break;
				}
			}
		}
	    final BufferedImage coloredImage = copyImage(src);
	    final Graphics2D g = coloredImage.createGraphics();
	    g.setColor(color);
	    g.setStroke(new BasicStroke(4));
		g.fill(createArrowShape(fromPnt, toPnt, size));
	    return coloredImage;
	}
	
	/**
	 * Both arrows share p1 and are drawn on successive copies: p1 to p2 and p1 to p3, or with
	 * reverseFirst, p2 to p1 and p3 to p1.
	 */
	public static BufferedImage drawArrowPair(BufferedImage src, Point p1, Point p2, Point p3,
		boolean reverseFirst, boolean clip, int size, Color color) {
		
		BufferedImage img = (reverseFirst?  
			drawArrowWithHead(src, p2, p1, clip, size, color) : drawArrowWithHead(src, p1, p2, clip, size, color)
		);
		
		img = drawArrowWithHead(img, reverseFirst? p3: p1, reverseFirst? p1: p3, clip, size, color);
	    return img;
	}
	
	/**
	 * Paints straight onto the given graphics and leaves its color and stroke changed.
	 */
	public static void fillArrow(Graphics2D g2d, Point p1, Point p2, int arrowWidth, Color color) {
	    g2d.setColor(color);
	    g2d.setStroke(new BasicStroke(4));
		g2d.fill(createArrowShape(p1, p2, arrowWidth));
	}
	
	/**
	 * Returns the crossings with the infinite lines of the top, bottom, left and right edges, in
	 * that order. An entry is null where the lines are parallel, and points may fall outside the
	 * rectangle.
	 */
	public static Point[] findEdgeIntersections(Line2D line, Rectangle rect) {
		Point[] res = new Point[4]; 
		res[0] = lineIntersection(line, new Line2D.Double(rect.getX(), 
			rect.getY(), rect.getX() + rect.getWidth(), rect.getY()));
		res[1] = lineIntersection(line, new Line2D.Double(rect.getX(), 
			rect.getY() + rect.getHeight(), rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight()));
		res[2] = lineIntersection(line, new Line2D.Double(rect.getX(), 
			rect.getY(), rect.getX(), rect.getY() + rect.getHeight()));
		res[3] = lineIntersection(line, new Line2D.Double(rect.getX() + rect.getWidth(), 
			rect.getY(), rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight()));
		return res;
	}
	
	/**
	 * Intersects the infinite lines through both segments and truncates the result to int. For
	 * lines through (0,0)-(10,10) and (0,10)-(10,0), denom is -200 and the result is (5,5);
	 * coincident lines also give null.
	 */
	public static Point lineIntersection(Line2D a, Line2D b) {
        final double x1 = a.getX1(), y1 = a.getY1(),
            x2 = a.getX2(), y2 = a.getY2(),

            x3 = b.getX1(), y3 = b.getY1(),
            x4 = b.getX2(), y4 = b.getY2();

        // parallel lines have no intersection
        double denom = (x1-x2) * (y3-y4) - (y1-y2) * (x3-x4);
        return denom != 0? 
        	new Point((int)(((x3-x4) * (x1*y2 - y1*x2) - (x1-x2) * (x3*y4 - y3*x4)) / denom),
        	    (int)(((y3-y4) * (x1*y2 - y1*x2) - (y1-y2) * (x3*y4 - y3*x4)) / denom)): null;
    }
	
	public static BufferedImage drawRectangle(BufferedImage src, Rectangle crop, Color color) {
		return drawRectangleStroked(src, crop, color, new BasicStroke(4));
	}

	public static BufferedImage drawRectangleStroked(BufferedImage src, Rectangle crop, Color color, Stroke stroke) {
		return drawRectangleXor(src, crop, color, new BasicStroke(4), null);
	}

	/**
	 * With color2 set, XOR mode swaps pixels between color and color2, so drawing the same outline
	 * again restores them.
	 */
	public static BufferedImage drawRectangleXor(BufferedImage src, Rectangle crop, Color color, Stroke stroke, Color color2) {
		if (src == null) return null;
	    final BufferedImage img = copyImage(src);
	    if (crop == null) return img;
	    Graphics2D g2d = img.createGraphics();
			g2d.setColor(color);
			g2d.setStroke(stroke);
			if (color2 != null) {
				g2d.setXORMode(color2);
			}
			g2d.drawRect(crop.x, crop.y,
				crop.width, crop.height);
		return img;
	}

	public static BufferedImage drawCircle(BufferedImage src, Point p, Color color) {
		return drawCircleRadius(src, p, color, 2);
	}

	/**
	 * The bounding box is centered on p, so radius 2 draws a 4x4 oval at (p.x-2, p.y-2).
	 */
	public static BufferedImage drawCircleRadius(BufferedImage src, Point p, Color color, int radius) {
		if (src == null) return null;
		final BufferedImage img = copyImage(src);
		if (p == null) return img;
		
		Stroke stroke = new BasicStroke(4);
		
		Graphics2D g2d = img.createGraphics();
		g2d.setColor(color);
	    g2d.setStroke(stroke);
	    g2d.drawOval(p.x - radius, p.y - radius, radius * 2, radius * 2);
	    
		return img;
	}

	public static BufferedImage drawCrosshair(BufferedImage src, Point p, Color color) {
		if (src == null) return null;
		final BufferedImage img = copyImage(src);
		if (p == null) return img;
		
		Stroke stroke = new BasicStroke(4);
		
		Graphics2D g2d = img.createGraphics();
		g2d.setColor(color);
	    g2d.setStroke(stroke);
	    g2d.drawOval(p.x - 2, p.y - 2, 4, 4);
		
		// Integer division makes each half 22, so the two diagonals span 44 pixels per axis and
		// form an X inside a 50-pixel circle.
		int circleSize = 50;
		int lineSize = 45;
	    g2d.setStroke(new BasicStroke(5));
	    g2d.drawLine(p.x - lineSize / 2, p.y - lineSize / 2, p.x + lineSize / 2, p.y + lineSize / 2);
	    g2d.drawLine(p.x - lineSize / 2, p.y + lineSize / 2, p.x + lineSize / 2, p.y - lineSize / 2);
	    g2d.drawOval(p.x - circleSize / 2, p.y - circleSize / 2, circleSize, circleSize);
	    
		return img;
	}
}
