/*
 * Static conversions from web view content coordinates to device coordinates. scalePoint and
 * scaleDimension apply the viewport clip, then the web view's own scale, then the caller's scaleX
 * and scaleY, and scaleRectangle combines both. toDeviceRectangle instead subtracts the web view
 * origin and applies only that scale.
 */
package com.torlelin.device;

import java.awt.Rectangle;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;

public class CoordinateConverter {
    public static Point scalePoint(WebViewCoordinates webViewElement, WebCoordinates viewportConfig, double scaleX, double scaleY, Point src) {
        int cX = viewportConfig.clip != null ? viewportConfig.clip.x : 0;
        int cY = viewportConfig.clip != null ? viewportConfig.clip.y : 0;
        // The clip offset is added before the web view scale and the web view origin after it:
        // origin 10, src.x 5, clip.x 20, scale 2 and scaleX 0.5 give (10+25*2)*0.5 = 30, truncated
        // by the int cast.
        int scaledX = (int) ((webViewElement.getX() + (src.x + cX)*webViewElement.scale)*scaleX);
        int scaledY = (int) ((webViewElement.getY() + (src.y + cY)*webViewElement.scale)*scaleY);
        return new Point(scaledX, scaledY);
    }

    public static Dimension scaleDimension(WebViewCoordinates webViewElement, WebCoordinates viewportConfig, double scaleX, double scaleY, Dimension src) {
        // When a clip is set, its size replaces src entirely, so the passed dimension only matters
        // without a clip.
        int clipWidth = viewportConfig.clip != null ? viewportConfig.clip.width : src.width;
        int clipHeight = viewportConfig.clip != null ? viewportConfig.clip.height : src.height;
        int scaledWidth = (int)(clipWidth*webViewElement.scale*scaleX);
        int scaledHeight = (int)(clipHeight*webViewElement.scale*scaleY);
        return new Dimension(scaledWidth, scaledHeight);
    }

    public static Rectangle scaleRectangle(WebViewCoordinates webViewElement, WebCoordinates viewportConfig, double scaleX, double scaleY, java.awt.Rectangle rect) {
        Point scaledPoint = scalePoint(webViewElement, viewportConfig, scaleX, scaleY, new Point(rect.x, rect.y));
        Dimension dimension = scaleDimension(webViewElement, viewportConfig, scaleX, scaleY, new Dimension(rect.width, rect.height));
        return new Rectangle(scaledPoint.x, scaledPoint.y, dimension.width, dimension.height);
    }

    public static Rectangle toDeviceRectangle(WebViewCoordinates webViewElement, java.awt.Rectangle rect) {
        int scaledX = (int)((rect.x - webViewElement.getX())*webViewElement.scale);
        int scaledY = (int)((rect.y - webViewElement.getY())*webViewElement.scale);
        int scaledWidth = (int)(rect.width*webViewElement.scale);
        int scaledHeight = (int)(rect.height*webViewElement.scale);
        return new Rectangle(scaledX, scaledY, scaledWidth, scaledHeight);
    }

}
