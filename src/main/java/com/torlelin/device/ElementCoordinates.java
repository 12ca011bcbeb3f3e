/*
 * Per-element converter from web view coordinates to device coordinates, holding the device, an
 * element adapter, the viewport configuration and two extra scale factors. setElement picks the
 * adapter, setViewport builds the viewport and pushes it into the adapter, and the conversion
 * methods pass both to CoordinateConverter. Calls must come in that order, because setViewport,
 * setViewportBounds and the conversions dereference state that the earlier calls create.
 */
package com.torlelin.device;

import java.awt.Rectangle;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class ElementCoordinates {
    private WebViewCoordinates elementAdapter = null;
    private WebCoordinates viewportConfig = null;
    private AbstractDevice device;
    private double scaleX;
    private double scaleY;

    public ElementCoordinates(AbstractDevice device) {
        this.device = device;
        // Scale factors start at 1.0, so conversions leave out scaleX and scaleY until setScale is
        // called.
        scaleX = 1.0;
        scaleY = 1.0;
    }

    public void setElement(WebElement element) {
        // Both iOS device types choose between a native and a web view adapter by isNativeWebView;
        // other devices use the base WebViewCoordinates.
        boolean ios = device.getDeviceType().equals(DeviceType.IOS) || device.getDeviceType().equals(DeviceType.IOS_APP);
        if (!ios) {
            elementAdapter = new WebViewCoordinates(device, element);
        } else  {
            elementAdapter = device.isNativeWebView() ? new NativeWebElement(device, element) : new WebViewElement(device, element);
        }
    }

    public void setViewport(int width, int height, int xOnDevice, int yOnDevice, boolean native_, int viewportHeight,
            double scale) {
        // A new WebCoordinates replaces the old one, so any clip from an earlier setViewportBounds
        // is dropped.
        viewportConfig = new WebCoordinates(width, height, xOnDevice, yOnDevice, native_, viewportHeight, scale);
        elementAdapter.updateFrom(viewportConfig);
    }

    public void setViewportBounds(Rectangle rect) {
        viewportConfig.setClip(rect);
    }

    public void setScale(double scaleX, double scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public Point toDevicePoint(Integer x, Integer y) {
        Point src = new Point(x, y);
        return CoordinateConverter.scalePoint(elementAdapter, viewportConfig, scaleX, scaleY, src);
    }

    public Dimension toDeviceDimension(Integer wDevice, Integer hDevice) {
        Dimension src = new Dimension(wDevice, hDevice);
        return CoordinateConverter.scaleDimension(elementAdapter, viewportConfig, scaleX, scaleY, src);
    }

    public Rectangle toScaledRectangle(java.awt.Rectangle rect) {
        return CoordinateConverter.scaleRectangle(elementAdapter, viewportConfig, scaleX, scaleY, rect);
    }

    public Rectangle toDeviceRectangle(java.awt.Rectangle rect) {
        return CoordinateConverter.toDeviceRectangle(elementAdapter, rect);
    }

    public double getScale() {
        return elementAdapter.getScale();
    }

    public Rectangle getViewport() {
        return viewportConfig.getBounds();
    }

    public WebElement getWebViewElement() {
        return elementAdapter.getWebViewElement();
    }

}
