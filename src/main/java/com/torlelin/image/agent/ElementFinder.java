/*
 * Contract for checking whether a zone's element is found within a timeout, given an area and a
 * locator.
 */
package com.torlelin.image.agent;

import java.awt.Rectangle;

import com.torlelin.device.dump.CodeLocatable;

interface ElementFinder {

    public boolean find(
            final String zone, final String element, final int timeoutSec, final Rectangle containerArea, final CodeLocatable locator);

}
