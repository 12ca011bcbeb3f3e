/*
 * Fluent builder for ImageRegion: each setter writes into one ImageRegionData and returns the
 * builder, and build wraps that same data object in a region. Derived points need their inputs set
 * first: centerRegion needs location, width and height, and anchorToCenter needs a center.
 */
package com.torlelin.image;

import java.awt.Point;

import org.openqa.selenium.WebElement;

import com.torlelin.device.dump.UiNode;
import com.torlelin.device.screen.Screen;

public class ImageRegionBuilder {

    /**
     * One data object is created per builder and never replaced, so calling build twice yields two
     * regions that share state.
     */
    ImageRegionData data = new ImageRegionData(this);

    ImageRegionBuilder() {

    }

    public ImageRegion build() {
        return new ImageRegion(data);
    }

    public ImageRegionBuilder setLocation(Point location) {
        data.location = location;
        return this;
    }

    public ImageRegionBuilder setLocation(int x, int y) {
        return setLocation(new Point(x,y));
    }

    public ImageRegionBuilder setCenter(Point center) {
        data.center = center;
        return this;
    }

    /**
     * The asserts run only with assertions enabled; without them, a null location throws
     * NullPointerException instead. Location (10, 20) with size 30x40 gives center (25, 40); an
     * unset width of -1 adds -1 / 2 = 0.
     */
    public ImageRegionBuilder centerRegion() {
        assert data.location != null;
        assert data.width >= 0;
        assert data.height >= 0;
        setCenter(new Point(data.location.x + data.width / 2, data.location.y + data.height / 2));
        return this;
    }

    public ImageRegionBuilder setAnchor(Point anchor) {
        data.anchor = anchor;
        return this;
    }

    /**
     * The anchor becomes the very same Point object as the center, so changing one later also
     * changes the other.
     */
    public ImageRegionBuilder anchorToCenter() {

        assert data.center != null;
        setAnchor(data.center);
        return this;
    }

    /**
     * Takes the smaller of each pair, so the anchor is the top-left corner; (50, 10, 30, 70) gives
     * (10, 30).
     */
    public ImageRegionBuilder setAnchorBounds(int x1, int x2, int y1, int y2) {
        return setAnchor(new Point(x1 > x2 ? x2 : x1, y1 > y2 ? y2 : y1));
    }

    public ImageRegionBuilder setWidth(int width) {
        data.width = width;
        return this;
    }

    public ImageRegionBuilder setHeight(int height) {
        data.height = height;
        return this;
    }

    public ImageRegionBuilder setElementRef(TemplateImageApi ref) {
        data.template = ref;
        return this;
    }

    public ImageRegionBuilder setDevice(Screen device) {
        this.data.device = device;
        return this;
    }

    public ImageRegionBuilder setColor(int color) {
        data.color = color;
        return this;
    }

    public ImageRegionBuilder setColorTolerance(int colorTolerance) {
        data.colorTolerance = colorTolerance;
        return this;
    }

    public ImageRegionBuilder setFontName(String fontName) {
        data.fontName = fontName;
        return this;
    }

    public ImageRegionBuilder setFontStyle(String fontStyle) {
        data.fontStyle = fontStyle;
        return this;
    }

    public ImageRegionBuilder setFont(String font) {
        data.font = font;
        return this;
    }

    public ImageRegionBuilder setFontSize(int fontSize) {
        data.fontSize = fontSize;
        return this;
    }

    public ImageRegionBuilder setElement(WebElement element) {
        data.element = element;
        return this;
    }

    public ImageRegionBuilder setSearchElement(UiNode searchElement) {
        data.searchElement = searchElement;
        return this;
    }

    public ImageRegionBuilder setParentElement(UiNode parentElement) {
        data.parentElement = parentElement;
        return this;
    }

}
