/*
 * Static helpers that draw markers such as arrows, rectangles, circles and a crosshair onto
 * images. Each image method first makes a raster copy with copyImage and paints on it, so the
 * caller's image is left unchanged and a null image yields null. Arrows are built by arrowShape as
 * a polygon laid along the x axis and centred on the origin, then rotated and moved onto the two
 * points. For absolute arrows whose end lies off the image, findBorderIntersections and
 * lineIntersection move that end onto the image border.
 */
package com.torlelin.image;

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

public class ImageDrawer {
	/**
	 * Polygon with the shaft from -dist/2 to the tip at dist/2, half-thickness lineWidth/2, and
	 * barbs reaching lineWidth*3 sideways. Example: p1=(0,0), p2=(100,0), lineWidth 8 gives tail
	 * x=-50, head starting at x=26, barbs at (18,±24), tip (50,0); angle 0 and a shift to the
	 * midpoint (50,0) put the tail at 0 and the tip at 100.
	 */
	public static Shape arrowShape(Point p1, Point p2, int lineWidth) {
        double dist = p1.distance(p2);

        Polygon arrowHead = new Polygon();  
        arrowHead.addPoint(-(int)dist/2, lineWidth/2);
        arrowHead.addPoint((int)dist/2 - lineWidth*3, lineWidth/2);
        arrowHead.addPoint((int)dist/2 - lineWidth*4, lineWidth*3);
        arrowHead.addPoint((int)dist/2, 0); // tip
        arrowHead.addPoint((int)dist/2 - lineWidth*4, -lineWidth*3);
        arrowHead.addPoint((int)dist/2 - lineWidth*3, -lineWidth/2);
        arrowHead.addPoint(-(int)dist/2, -lineWidth/2);
        
        Point mid = midpoint(p1, p2);
        
        double rotate = Math.atan2(p2.y - p1.y, p2.x - p1.x);

        AffineTransform transform = new AffineTransform();
        transform.translate(mid.x, mid.y);
        transform.rotate(rotate);   
        return transform.createTransformedShape(arrowHead);
    }
	
    /**
     * Casting truncates toward zero, so (1,0) and (2,0) give (1,0).
     */
    private static Point midpoint(Point p1, Point p2) {
        return new Point((int) ((p1.x + p2.x)/2.0), (int) ((p1.y + p2.y)/2.0));
    }

    /**
     * copyData(null) allocates a new raster, so later drawing does not touch the source pixels;
     * the source's properties are not carried over.
     */
    public static BufferedImage copyImage(BufferedImage source) {
        ColorModel cm = source.getColorModel();
        boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
        WritableRaster raster = source.copyData(null);
        return new BufferedImage(cm, raster, isAlphaPremultiplied , null);
    }

    public static BufferedImage drawRedRectangle(BufferedImage image, Rectangle rect) {
    	return drawColoredRectangle(image, rect, Color.RED);
    }
    
    public static BufferedImage drawRedArrow(BufferedImage image, Point p1, Point p2) {
    	return drawArrow(image, p1, p2, false);
    }

    public static BufferedImage drawArrow(BufferedImage image, Point p1, Point p2, boolean absolute) {
        int arrowWidth = 8;
        return drawArrowWithStyle(image, p1, p2, absolute, arrowWidth, Color.RED);
    }

    public static BufferedImage drawArrowWithStyle(BufferedImage image, Point p1, Point p2, boolean absolute, int arrowWidth, Color color) {
        if (image == null) {
            return null;
        }

        final Rectangle rect = new Rectangle(image.getWidth(), image.getHeight());
        if (absolute && !rect.contains(p2)) {                       //If we had a pointer outside of the screen, set the p2 at the border
            Point[] points = ImageDrawer.findBorderIntersections(new Line2D.Float(p1, p2), rect);
            // Tries border lines in the order top, bottom, left, right and takes the first
            // crossing that lies on the image and strictly between p1 and p2 in x or y. Example:
            // 100x100 image, p1=(50,50), p2=(150,50): top and bottom are parallel, left gives
            // (0,50), which is not between, right gives (100,50), which becomes the end. If none
            // qualifies, p2 stays as given.
            for (Point p : points) {
                if (p == null) continue;
                if (p.x < rect.x || p.x > rect.x + rect.width || p.y < rect.y || p.y > rect.y + rect.height) continue;
                if ((p1.x > p.x && p2.x < p.x) ||
                        (p1.x < p.x && p2.x > p.x) ||
                        (p1.y > p.y && p2.y < p.y) ||
                        (p1.y < p.y && p2.y > p.y)) {
                    // Reassigns only the local parameter; the caller's Point is not modified.
                    p2 = p;
                    break;
                }
            }
        }

        BufferedImage copy = copyImage(image);
        Graphics2D graphics = copy.createGraphics();
        graphics.setColor(color);
        graphics.setStroke(new BasicStroke(4));
        graphics.fill(arrowShape(p1, p2, arrowWidth));
        return copy;
    }

    public static BufferedImage drawDoubleArrow(BufferedImage image, Point p1, Point p2, Point axis, boolean start, boolean absolute, int arrowWidth, Color color) {
        BufferedImage copy = null;
        // With start set, both arrows point into p1, from p2 and from axis; otherwise both leave
        // p1 toward p2 and axis. The second call draws on the first copy, so both arrows end up on
        // one new image.
        if (start) {
            copy = drawArrowWithStyle(image, p2, p1, absolute, arrowWidth, color);
            copy = drawArrowWithStyle(copy, axis, p1, absolute, arrowWidth, color);
        } else {
            copy = drawArrowWithStyle(image, p1, p2, absolute, arrowWidth, color);
            copy = drawArrowWithStyle(copy, p1, axis, absolute, arrowWidth, color);
        }

        return copy;
    }

    /**
     * Paints arrow on the graphic object
     * @param graphics          Graphic context
     * @param p1                Arrow start point
     * @param p2                Arrow end point
     * @param arrowWidth        Arrow width
     * @param color             Arrow color
     */
    public static void paintArrow(Graphics2D graphics, Point p1, Point p2, int arrowWidth, Color color) {
        // Draws straight onto the given context without copying, and leaves its color and stroke
        // changed for later drawing.
        graphics.setColor(color);
        graphics.setStroke(new BasicStroke(4));
        graphics.fill(arrowShape(p1, p2, arrowWidth));
    }

    public static Point[] findBorderIntersections(Line2D line, Rectangle rect) {
        // Entries are the top, bottom, left and right edges; each edge and the input are treated
        // as infinite lines, so a point may lie outside the rectangle or beyond the segment, and
        // is null where the lines are parallel.
        Point[] retval = new Point[4];
        retval[0] = lineIntersection(line, new Line2D.Double(rect.getX(), rect.getY(), rect.getX() + rect.getWidth(), rect.getY()));
        retval[1] = lineIntersection(line, new Line2D.Double(rect.getX(), rect.getY() + rect.getHeight(), rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight()));
        retval[2] = lineIntersection(line, new Line2D.Double(rect.getX(), rect.getY(), rect.getX(), rect.getY() + rect.getHeight()));
        retval[3] = lineIntersection(line, new Line2D.Double(rect.getX() + rect.getWidth(), rect.getY(), rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight()));

        return retval;
    }

    public static Point lineIntersection(Line2D line1, Line2D line2) {
        final double x1 = line1.getX1();
        final double y1 = line1.getY1();
        final double x2 = line1.getX2();
        final double y2 = line1.getY2();
        final double x3 = line2.getX1();
        final double y3 = line2.getY1();
        final double x4 = line2.getX2();
        final double y4 = line2.getY2();

        Point retval = null;
        // Determinant form of the crossing of the line through (x1,y1),(x2,y2) with the line
        // through (x3,y3),(x4,y4). Example: (0,0)-(10,10) against (0,10)-(10,0) gives xnom=-1000,
        // ynom=-1000, den=-200, so (5,5).
        double xnom = (((x1*y2 - y1*x2)*(x3 - x4)) - ((x1 - x2)*(x3*y4 - y3*x4)));
        double ynom = (((x1*y2 - y1*x2)*(y3 - y4)) - ((y1 - y2)*(x3*y4 - y3*x4)));
        double den = ((x1 - x2)*(y3 - y4)) - ((y1 - y2)*(x3 - x4));

        // A zero den means parallel or coincident lines; other results are truncated toward zero
        // by the int cast.
        if (den != 0) {
            retval = new Point((int)(xnom / den), (int)(ynom / den));
        }

        return retval;
    }

    public static BufferedImage drawColoredRectangle(BufferedImage image, Rectangle rect, Color color) {
    	return drawStrokedRectangle(image, rect, color, new BasicStroke(4));
    }
    
    public static BufferedImage drawStrokedRectangle(BufferedImage image, Rectangle rect, Color color, Stroke stroke) {
		return drawRectangleWithXor(image, rect, color, stroke, null);
    }

    public static BufferedImage drawRectangleWithXor(BufferedImage image, Rectangle rect, Color color, Stroke stroke, Color xorColor) {
        if (image == null) {
            return null;
        }

        BufferedImage copy = copyImage(image);

        if (rect == null) {
            return copy;
        }

        Graphics2D graphics = copy.createGraphics();
        graphics.setColor(color);
        graphics.setStroke(stroke);
        // In XOR mode each pixel is combined with both color and xorColor, so drawing the same
        // rectangle again restores it.
        if (xorColor != null) {
            graphics.setXORMode(xorColor);
        }

        // drawRect covers width+1 by height+1 pixels, and the stroke is centred on that outline.
        graphics.drawRect(rect.x, rect.y, rect.width, rect.height);

        return copy;
    }

    public static BufferedImage drawCircleMarker(BufferedImage image, Point center,
    		Color color) {
    	return drawCircle(image, center, color, 2);
    }
    
    public static BufferedImage drawCircle(BufferedImage image, Point center,
    		Color color, int radStart) {
        if (image == null) {
            return null;
        }
        BufferedImage copy = copyImage(image);

        if (center == null) {
            return copy;
        }
        int crossWidth = 4;
        BasicStroke basicStroke = new BasicStroke(crossWidth);

        Graphics2D graphics = copy.createGraphics();
        graphics.setColor(color);
        graphics.setStroke(basicStroke);
        
        // The bounding box is centred on center, so radStart is the radius; drawCircleMarker uses
        // 2.
        graphics.drawOval (center.x-radStart, center.y-radStart, radStart*2, radStart*2);
        
        return copy;
    }
    
    public static BufferedImage drawCrosshair(BufferedImage image, Point center,
    		Color color) {
        if (image == null) {
            return null;
        }
        BufferedImage copy = copyImage(image);

        if (center == null) {
            return copy;
        }
        int crossWidth = 4;
        BasicStroke basicStroke = new BasicStroke(crossWidth);

        Graphics2D graphics = copy.createGraphics();
        graphics.setColor(color);
        graphics.setStroke(basicStroke);
        
        int radStart = 2;
        graphics.drawOval (center.x-radStart, center.y-radStart, radStart*2, radStart*2);
        
        int radSizeOvelRad = 50;
        
        // Diagonals span 45 pixels, halved by integer division to 22 on each side, so each line
        // runs 44 pixels per axis inside the 50-pixel circle.
        int detlaOfLines = radSizeOvelRad - 5;
        
        BasicStroke basicStroke2 = new BasicStroke(crossWidth+1);
        graphics.setStroke(basicStroke2);
        graphics.drawLine(center.x-detlaOfLines/2, center.y-detlaOfLines/2, center.x+detlaOfLines/2, center.y+detlaOfLines/2);
        graphics.drawLine(center.x-detlaOfLines/2, center.y+detlaOfLines/2, center.x+detlaOfLines/2, center.y-detlaOfLines/2);
        graphics.drawOval (center.x-radSizeOvelRad/2, center.y-radSizeOvelRad/2, radSizeOvelRad, radSizeOvelRad);
        
        
        return copy;
    }
}
