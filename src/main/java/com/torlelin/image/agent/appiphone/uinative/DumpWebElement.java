package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;

import java.awt.Rectangle;
import java.util.Collections;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

/**
 * Read-only view over an element of a web view's dump; its bounds are mapped to the device screen
 * through the fetcher's coordinates, and actions do nothing.
 */
class DumpWebElement implements WebElement {

	private final WebDumpElement element;
	private final Rectangle bounds;

	public DumpWebElement(final WebDumpElement element, final WebDumpFetcher fetcher) {
		this.element = element;
		this.bounds = fetcher.getHybridDriver().toScaledRectangle(
				new Rectangle((int) element.x, (int) element.y, (int) element.w, (int) element.h));
	}

	@Override
	public void click() {
	}

	@Override
	public void submit() {
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
	}

	@Override
	public void clear() {
	}

	@Override
	public String getTagName() {
		return element.tagName;
	}

	@Override
	public String getAttribute(String name) {
		return element.additionalAttributes == null ? null : element.additionalAttributes.get(name);
	}

	@Override
	public boolean isSelected() {
		return "true".equals(element.selected);
	}

	@Override
	public boolean isEnabled() {
		return element.disabled == null || "false".equals(element.disabled);
	}

	@Override
	public String getText() {
		return element.text;
	}

	@Override
	public List<WebElement> findElements(By by) {
		return Collections.emptyList();
	}

	@Override
	public WebElement findElement(By by) {
		return null;
	}

	@Override
	public boolean isDisplayed() {
		return true;
	}

	@Override
	public Point getLocation() {
		return new Point(bounds.x, bounds.y);
	}

	@Override
	public Dimension getSize() {
		return new Dimension(bounds.width, bounds.height);
	}

	@Override
	public String getCssValue(String propertyName) {
		return null;
	}
}
