package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.dump.UiNode;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

/**
 * Read-only view over a UiNode dump; only location, size and text carry data, and actions do
 * nothing.
 */
class UiNodeWebElement implements WebElement{
	
	private UiNode dump;

	public UiNodeWebElement(final UiNode dump) {
		this.dump = dump;
	}

	@Override
	public void clear() {
	}

	@Override
	public void click() {
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		
	}

	@Override
	public void submit() {
		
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
		// dump must be non-null; bounds are read twice per call.
		return new Point(dump.getVisibleBounds().x,dump.getVisibleBounds().y);
	}

	@Override
	public Dimension getSize() {
		return new Dimension(dump.getVisibleBounds().width, dump.getVisibleBounds().height);
	}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public String getText() {
		 return dump.getPropertyValue("text");
	}

	@Override
	public boolean isDisplayed() {
		return false;
	}

}
