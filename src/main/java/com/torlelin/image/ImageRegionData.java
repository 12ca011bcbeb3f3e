/*
 * Mutable field holder shared by an ImageRegionBuilder and every region built from it. The
 * constructor sets defaults that mark each field as unset.
 */
package com.torlelin.image;

import java.awt.Point;

import org.openqa.selenium.WebElement;

import com.torlelin.device.dump.UiNode;
import com.torlelin.device.screen.Screen;

class ImageRegionData {

    Point location;
    Point center;
    Point anchor;
    int width;
    int height;
    TemplateImageApi template;
    Screen device;
    int color;
    int colorTolerance;
    String fontName;
    String fontStyle;
    String font;
    int fontSize;
    WebElement element;
    UiNode searchElement;
    UiNode parentElement;

    /**
     * The builder that created and fills this holder.
     */
    final ImageRegionBuilder builder;

    ImageRegionData(ImageRegionBuilder builder) {
        this.builder = builder;

        // -1 sizes and Integer.MIN_VALUE color values mark fields never set; font name and style
        // start as the UNKNOWN constant's name.
        width = -1;
        height = -1;
        color = Integer.MIN_VALUE;
        colorTolerance = Integer.MIN_VALUE;
        fontName = ColorName.UNKNOWN.name();
        fontStyle = ColorName.UNKNOWN.name();
        font = null;
        fontSize = -1;
        searchElement = null;
        parentElement = null;
    }

}
