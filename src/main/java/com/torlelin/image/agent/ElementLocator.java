/*
 * Contract for resolving an element locator to a screen point, with a timeout.
 */
package com.torlelin.image.agent;

import java.awt.Point;

public interface ElementLocator {
    Point getPosition(String locatorIndex, String extraParam, int timeout);
}
