/*
 * Locates a native element by the top-left corner of its ChromeWebElement bounds, ignoring the
 * passed web coordinates; the wrapped element must be a ChromeWebElement or the cast fails.
 */
package com.torlelin.device;

import java.awt.Rectangle;

import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class NativeWebElement extends WebViewCoordinates {
    public NativeWebElement(Device device, WebElement element) {
        super(device, element);
    }

    @Override
    public Point computeLocation(WebCoordinates coordinates){
        ChromeWebElement el = (ChromeWebElement)webViewElement;
        Rectangle rect = el.getBounds();
        return new Point(rect.x,rect.y);
    }
}
