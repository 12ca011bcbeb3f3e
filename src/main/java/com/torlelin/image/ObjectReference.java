package com.torlelin.image;

import java.awt.Point;

/**
 * A region where an object of a zone was found on the screen.
 */
public interface ObjectReference {

	Point getLocation();

	Point getCenter();

	int getWidth();

	int getHeight();
}
