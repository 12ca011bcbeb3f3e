/*
 * Describes a located area of a screen: its position, size, center and anchor points, the template
 * it matched, the screen it came from, and optional color, font, web-element and UI-node details.
 * All state sits in one ImageRegionData shared with the ImageRegionBuilder that made the region,
 * so regions are created through builder() or fromRectangle and then read mostly through getters.
 * copy and clone produce a new region whose points are cloned. The static drawRegions crops a
 * screen dump, paints region outlines, a dashed highlight, arrows and a circle onto it, then
 * scales the result to fit a size.
 */
package com.torlelin.image;

import com.torlelin.device.dump.UiNode;
import com.torlelin.device.screen.Screen;
import com.torlelin.imagecache.ImageMarkers;
import com.torlelin.logging.Log4jConfig;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public final class ImageRegion implements ElementPosition, Cloneable {

    private static Logger _log = Log4jConfig.getLogger(ImageRegion.class);
    /**
     * This is the same instance the builder filled, so setter calls made on that builder after
     * build() also change this region.
     */
    private final ImageRegionData data;

    public static ImageRegionBuilder builder() {
        return new ImageRegionBuilder();
    }

    /**
     * The constructor is package-private, so code outside the package gets regions only through
     * the builder.
     */
    ImageRegion(ImageRegionData data) {
        this.data = data;
    }

    /**
     * Returns a builder rather than a region, so the caller still calls build(). For r = (10, 20,
     * 30, 40), the center is (25, 40) and the anchor is that same Point; odd sizes round down, so
     * a width of 31 puts the center 15 pixels in.
     */
    public static ImageRegionBuilder fromRectangle(Rectangle r) {
        return ImageRegion.builder()
                    .setLocation(new Point(r.x, r.y))
                    .setWidth(r.width)
                    .setHeight(r.height)
                    .setCenter(new Point(r.x + r.width / 2, r.y + r.height / 2))
                    .anchorToCenter();
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();

        buff.append("pos: " + getLocation() + ", width " + getWidth() + ", height: " + getHeight());

        return buff.toString();
    }


    /**
     * Location, center and anchor are each cloned, so moving a point of the copy leaves this
     * region unchanged. The anchor is cloned separately from the center, so the two no longer
     * share one Point in the copy even when they do here.
     */
    public ImageRegion copy() {
        return ImageRegion.builder()
                .setLocation(getLocation() == null ? null : (Point) getLocation().clone())
                .setCenter(getCenter() == null ? null : (Point) getCenter().clone())
                .setAnchor(getAnchor() == null ? null : (Point) getAnchor().clone())
                .setWidth(getWidth())
                .setHeight(getHeight())
                .setElementRef(getElementRef() == null ? null : getElementRef().withSnapshot(getElementRef().getImage()))
                .setDevice(getDevice() == null ? null : getDevice().self())
                .setColor(getColor())
                .setColorTolerance(getColorTolerance())
                .setFontName(getFontName())
                .setFontStyle(getFontStyle())
                .setFont(getFont())
                .setFontSize(getFontSize())
                .setSearchElement(getSearchElement() == null ? null : getSearchElement().getNextSibling())
                .setParentElement(getParentElement() == null ? null : getParentElement().getNextSibling())
                .build();
    }

    public Point getLocation() {

        return data.location;
    }

    /**
     * Only the location changes; center and anchor are not recomputed from it.
     */
    public void setLocation(Point libraryCenter) {
        data.location = libraryCenter;

    }

    public Point getCenter() {

        return data.center;
    }

    public Point getAnchor() {

        return data.anchor;
    }

    public int getWidth() {

        return data.width;
    }

    public void setWidth(int width) {
        data.width = width;
    }

    public int getHeight() {

        return data.height;
    }

    public void setHeight(int height) {
        data.height = height;
    }

    public TemplateImageApi getElementRef() {
        return data.template;
    }

    public void setElementRef(TemplateImageApi ref) {
        data.template = ref;

    }

    /**
     * Returns null when no template is attached, rather than failing.
     */
    public String getName() {
        return data.template == null ? null : data.template.getName();
    }

    public Screen getDevice() {

        return data.device;
    }

    public int getColor() {
        return data.color;
    }

    public int getColorTolerance() {
        return data.colorTolerance;
    }

    public String getFontName() {
        return data.fontName;
    }

    public String getFontStyle() {
        return data.fontStyle;
    }

    public String getFont() {
        return data.font;
    }

    public int getFontSize() {
        return data.fontSize;
    }

    public WebElement getElement() {
        return data.element;
    }

    public void setElement(WebElement element) {
        data.element = element;

    }

    public UiNode getSearchElement() {
        return data.searchElement;
    }

    public UiNode getParentElement() {

        return data.parentElement;
    }

    public void setParentElement(UiNode uiNode) {
        data.parentElement = uiNode;

    }

    /**
     * Needs a non-null location. Width and height pass through as stored, including the default of
     * -1 when they were never set.
     */
    public Rectangle asRectangle() {

        return new Rectangle(getLocation().x, getLocation().y, getWidth(), getHeight());
    }

    public static BufferedImage drawRegions(BufferedImage dump, Rectangle displayRegion, Dimension dim, Rectangle highlightRegion,
                                                    Color lineColor, Point arrowStart,
                                                    Point arrowEnd, Point arrowMiddle, boolean isMiddle,
                                                    boolean isMiddleArrowShown,
                                                    ImageRegion... regions) {
		// With no display region, the whole dump is kept, so offsets below become plain region
		// coordinates.
		if (displayRegion == null) {
            displayRegion = new Rectangle(dump.getWidth(),dump.getHeight());
        }

        // Cropping comes first, so every drawing step below works in the cropped image's
        // coordinates.
        dump = ImageUtils.cropToRectangle(dump, displayRegion);

        if (regions != null) {
            for (ImageRegion region : regions) {
                if (region != null) {
                    // A derived Graphics is used so the color and stroke set here do not leak into
                    // later drawing; it is disposed after each region.
                    Graphics currentImageGraphics = dump.getGraphics().create();

                    if (lineColor != null) {
                        currentImageGraphics.setColor(lineColor);
                    }

                    // For example, a region at (110, 60) inside a display region at (100, 50) is
                    // drawn at offset (10, 10).
                    int regionXOffset = region.getLocation().x - displayRegion.x;
                    int regionYOffset = region.getLocation().y - displayRegion.y;

                    if (currentImageGraphics instanceof Graphics2D) {
                        BasicStroke basicStroke = new BasicStroke(4f);
                        ((Graphics2D) currentImageGraphics).setStroke(basicStroke);
                    }

                    // The outline starts 2 px above and left of the region and is 2 px larger. A
                    // 20x10 region at offset (10, 10) is drawn as a 22x12 rectangle at (8, 8) with
                    // a 4 px stroke.
                    currentImageGraphics.drawRect(regionXOffset - 2, regionYOffset - 2, region.getWidth() + 2, region.getHeight() + 2);
                    currentImageGraphics.dispose();
                }

            }

            // The highlight, arrows and circle are drawn only inside this block, so passing null
            // regions skips them all. The highlight rectangle is used as given, without the
            // display-region offset.
            if (highlightRegion != null) {
                BasicStroke dashed = new BasicStroke(4, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 4, new float[]{8}, 0);
                dump = ImageMarkers.drawRectangleStroked(dump, highlightRegion, Color.GREEN, dashed);
            }

            if (arrowStart != null && arrowEnd != null) {
                // With start (0, 0) and end (100, 40), the middle is (50, 20). When the middle
                // arrow is shown, the arrows run from the middle out to each end; otherwise they
                // run from each end in to the middle.
                if (isMiddle) {
                    Point middle = new Point((arrowStart.x + arrowEnd.x) / 2, (arrowStart.y + arrowEnd.y) / 2);
                    if (isMiddleArrowShown) {
                        dump = ImageMarkers.drawArrowWithHead(dump, middle, arrowStart, false, 10, Color.RED);
                        dump = ImageMarkers.drawArrowWithHead(dump, middle, arrowEnd, false, 10, Color.RED);
                    } else {
                        dump = ImageMarkers.drawArrowWithHead(dump, arrowStart, middle, false, 10, Color.RED);
                        dump = ImageMarkers.drawArrowWithHead(dump, arrowEnd, middle, false, 10, Color.RED);
                    }
                } else {
                    dump = ImageMarkers.drawArrowWithHead(dump, arrowStart, arrowEnd, false, 10, Color.RED);
                }
            }

            if (arrowMiddle != null) {
                dump = ImageMarkers.drawCircle(dump, arrowMiddle, Color.RED);
            }
        }

        // A scaling failure is logged and the unscaled, annotated image is returned instead.
        if (dim != null) {
            try {

                dump = ImageUtils.fitInto(dump, dim.width, dim.height);

            } catch (Exception e) {
                _log.warn("Could not scale image",e);
            }
        }
        return dump;
    }

	@Override
	public Object clone() {
		return copy();
	}

}
