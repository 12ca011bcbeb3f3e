/*
 * Finds an element by waiting for it inside the given container area and, when it is found, stores
 * its position in the controller's status object.
 */
package com.torlelin.image.agent;

import com.torlelin.image.ElementPosition;
import com.torlelin.image.LocatorType;

import java.awt.Rectangle;

import com.torlelin.device.dump.CodeLocatable;

class ZoneElementFinder implements ElementFinder {

    final Controller controller;
    
    ZoneElementFinder(final Controller controller) {
        this.controller = controller;
    }

    @Override
    public boolean find(final String zone, final String element, final int timeoutSec, final Rectangle containerArea, final CodeLocatable code) {
		LocatorType locatorType = controller.checkZoneAndElement(zone, element);
		// Builds an INSIDE area sized to the container with zero offsets; elements 0 and 1 of the
		// result feed two separate arguments of the wait.
		Rectangle[] myZoneAndRect = controller.calcAreaRelativeToElement("INSIDE",
				containerArea.width, containerArea.height, 0, 0, false);
		ElementPosition r = controller.waitForElementInt(zone, element, timeoutSec, 3000, myZoneAndRect[0], locatorType,
		        0, null, controller.secondTextColor, myZoneAndRect[1], code);
		if (r == null) {
			return false;
		} else {
			controller.getSt().setElementLocation(r);
		}
		return true;
    }
	
}
