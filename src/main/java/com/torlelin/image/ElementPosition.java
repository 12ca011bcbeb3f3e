package com.torlelin.image;

import com.torlelin.device.dump.UiNode;
import com.torlelin.device.screen.Screen;
import java.awt.Point;
import java.awt.Rectangle;
import org.openqa.selenium.WebElement;

/**
 * The position of an element found on the screen, with the dump node it was found by, if any.
 */
public interface ElementPosition extends ObjectReference, ImageReference {

	UiNode getSearchElement();

	Point getAnchor();

	WebElement getElement();

	void setElement(WebElement element);

	Rectangle asRectangle();

	ElementPosition copy();

	Screen getDevice();

	int getColor();

	int getColorTolerance();

	String getFontName();

	String getFontStyle();

	String getFont();

	int getFontSize();

	void setLocation(Point location);

	void setWidth(int width);

	void setHeight(int height);
}
