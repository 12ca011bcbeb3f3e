/*
 * Selenium WebElement backed by UiAutomatorClient.findElementBounds, which finds an element by
 * method, value and index. click, sendKeys and refreshBounds each run that lookup with different
 * flags, passing the text of the first key sequence for sendKeys. Each caches the returned
 * rectangle as point and size. Location and size are fetched on first access, displayed and
 * enabled only report whether bounds are cached, and the other WebElement methods return null,
 * return false or do nothing.
 */
package com.torlelin.device.android;

import java.awt.Rectangle;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class AutomatorWebElement implements WebElement {
	String method = null;
	String value = null;
	int index = 0;
	UiAutomatorClient automator = null;
	boolean displayed = false;
	boolean enabled = false;
	Dimension size = null;
	Point point = null;

	public AutomatorWebElement(UiAutomatorClient automator, String method,
			String value, int index) {
		this.automator = automator;
		this.method = method;
		this.value = value;
		this.index = index;
	}

	@Override
	public void clear() {
	}

	@Override
	public void click() {
		Rectangle coordinates = null;
		// A checked lookup failure is wrapped in a RuntimeException, and the cached bounds stay as
		// they were.
		try {
			coordinates = this.automator.findElementBounds(method, value,
					index, true, false, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		point = new Point(coordinates.x, coordinates.y);
		size = new Dimension(coordinates.width, coordinates.height);
	}

	@Override
	public WebElement findElement(By by) {
		return null;
	}

	@Override
	public List<WebElement> findElements(By by) {
		return null;
	}

	@Override
	public String getAttribute(String name) {
		return null;
	}

	@Override
	public String getCssValue(String propertyName) {
		return null;
	}

	@Override
	public Point getLocation() {
		// point and size are always set together, so checking size alone decides whether a fetch
		// is needed.
		if (size == null) {
			refreshBounds();
		}
		return point;
	}

	@Override
	public Dimension getSize() {
		if (size == null) {
			refreshBounds();
		}
		return size;
	}

	public void refreshBounds() {
		Rectangle coordinates = null;
		try {
			coordinates = this.automator.findElementBounds(method, value,
					index, false, false, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		point = new Point(coordinates.x, coordinates.y);
		size = new Dimension(coordinates.width, coordinates.height);
	}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public String getText() {
		return null;
	}

	@Override
	public boolean isDisplayed() {
		// No lookup happens here: a new element reports false until getLocation, getSize, click or
		// sendKeys has cached bounds.
		return size != null;
	}

	@Override
	public boolean isEnabled() {
		return size != null;
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		Rectangle coordinates = null;
		try {
			// Only the first CharSequence is sent; an empty argument array throws
			// ArrayIndexOutOfBoundsException.
			coordinates = this.automator.findElementBounds(method, value,
					index, false, true, keysToSend[0].toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		point = new Point(coordinates.x, coordinates.y);
		size = new Dimension(coordinates.width, coordinates.height);
	}

	@Override
	public void submit() {

	}
}
