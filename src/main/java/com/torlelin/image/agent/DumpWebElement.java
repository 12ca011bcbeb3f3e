/*
 * Wraps a node from a UI dump as a Selenium WebElement, so dumped nodes can sit in the same lists
 * as live elements. Only position, size and text are read from the node. Position and size come
 * from its visible bounds, and text comes from its "text" property. addElementTree flattens a
 * whole node tree into such wrappers.
 */
package com.torlelin.image.agent;

import com.torlelin.device.dump.UiNode;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class DumpWebElement implements WebElement, SearchableElement {
	UiNode element;

	public DumpWebElement(UiNode element) {
		this.element = element;
	}

	public UiNode getSearchElement() {
		return element;
	}

	@Override
	public void clear() {

	}

	@Override
	public void click() {

	}

	@Override
	public WebElement findElement(By arg0) {
		return null;
	}

	@Override
	public List<WebElement> findElements(By arg0) {
		return null;
	}

	@Override
	public String getAttribute(String arg0) {
		return null;
	}

	@Override
	public String getCssValue(String arg0) {
		return null;
	}

	@Override
	public Point getLocation() {
		// The location is the top-left corner of the visible bounds, and getSize takes width and
		// height from the same rectangle.
		return new Point(element.getVisibleBounds().x, element
				.getVisibleBounds().y);
	}

	@Override
	public Dimension getSize() {
		return new Dimension(element.getVisibleBounds().width, element
				.getVisibleBounds().height);
	}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public String getText() {
		return element.getPropertyValue("text");
	}

	@Override
	public boolean isDisplayed() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public void sendKeys(CharSequence... arg0) {

	}

	@Override
	public void submit() {

	}

	/**
	 * Adds each node before its children, depth first, appending to whatever the list already
	 * holds; a root with children A (which has A1) and B yields root, A, A1, B.
	 */
	public static void addElementTree(UiNode node, List<WebElement> list) {
		list.add(new DumpWebElement(node));
		for (UiNode child : node.getChildren()) {
			addElementTree(child, list);
		}
	}
}
