/*
 * Relates a WebView element's web coordinates to native screen pixels. Location and size stay null
 * until updateFrom runs, so the position and size getters throw NullPointerException before that.
 * updateFrom reads the size, derives the scale from it, then asks for the location. computeSize
 * and computeLocation query the element directly, ignore webCoords, and can be overridden by
 * subclasses.
 */
package com.torlelin.device;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class WebViewCoordinates {

	protected Device device;
	protected WebElement webViewElement;
	protected Point location;
	protected Dimension size;
	protected double scale = 1;

	public WebViewCoordinates(Device device, WebElement webViewElement) {
		this.device = device;
		this.webViewElement = webViewElement;
	}

	protected WebElement getWebViewElement() {
		return webViewElement;
	}

	public int getX() {
		return location.x;
	}

	public int getY() {
		return location.y;
	}

	public int getWidth() {
		return size.width;
	}

	public int getHeight() {
		return size.height;
	}

	public void updateFrom(WebCoordinates webCoords) {
		size = computeSize();
		// Native pixels per web unit: a 1080-pixel element over a 360-unit web width gives 3.0.
		// The double cast keeps fractions, and a zero web width gives Infinity.
		scale = (double) size.width / webCoords.getWidth();
		location = computeLocation(webCoords);

	}
	/*
	 * computes the native location of the pixel the corresponds to the (0,0)
	 * point in the WebView coordinates.
	 */
	public Point computeLocation(WebCoordinates webCoords) {
		return webViewElement.getLocation();
	}
	/*
	 * computes the native size of the WebView element.
	 */
	public Dimension computeSize() {
		return webViewElement.getSize();
	}

	public double getScale() {
		return scale;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Native coordinate system, ");
		sb.append("with web element " + webViewElement);
		sb.append("position: " + location);
		sb.append("dimension: " + size);
		return sb.toString();
	}

}
