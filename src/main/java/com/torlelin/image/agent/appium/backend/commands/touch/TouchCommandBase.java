/*
 * Turns recognised touch chains into single controller calls, namely click, drag and the two
 * pinches, plus performEach for plain step-by-step playback. Each method reads fixed positions of
 * the chain, matching the shapes that TouchSequences checks.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.agent.appium.backend.commands.AbstractCommand;
import com.torlelin.image.agent.appium.cache.CacheEntry;

import java.util.Optional;

abstract class TouchCommandBase extends AbstractCommand {

	protected void click(TouchAction[] actions) {
		Optional<Integer> x = actions[0].getIntOption("x");
		Optional<Integer> y = actions[0].getIntOption("y");
		Optional<String> element = actions[0].getOption("element");
		Optional<Integer> clickDuration = actions[1].getIntOption("ms");
		// The wait's ms sets the press hold for this click, or 0 if absent; it is set back to -1
		// once the click is sent.
		controller.setDefaultClickDownTime(clickDuration.isPresent() ? clickDuration.get() : 0);
		if (element.isPresent()) {
			CacheEntry entry = findElement(element.get());
			if (x.isPresent() && y.isPresent()) {
				controller.click(entry.getLocator(), entry.getXpathLocator(), 0, 1,x.get(), y.get());
			} else {
				controller.click(entry.getLocator(), entry.getXpathLocator(), 0, 1);
			}
		} else if (x.isPresent() && y.isPresent()) {
			controller.clickCoordinate(x.get(), y.get(), 1);
		}
		controller.setDefaultClickDownTime(-1);

	}

	protected void drag(TouchAction[] actions) {
		int startX = actions[0].getInt("x");
		int startY = actions[0].getInt("y");
		int duration = actions[1].getInt("ms");
		int endX = actions[2].getInt("x");
		int endY = actions[2].getInt("y");

		if (isAndroid()) {
			controller.dragCoordinates(startX, startY, endX, endY, duration);
		} else {
			// off Android the moveTo values are added to the start point
			controller.dragCoordinates(startX, startY, startX + endX, startY + endY, duration);
		}
	}

	public void pinchOut(TouchAction[][] actions) {
		int x1 = actions[0][0].getInt("x");
		int y1 = actions[0][0].getInt("y");
		int centerstart = actions[0][1].getInt("y");
		int centerend = actions[1][1].getInt("y");
		// Example: moveTo y of 100 and 300 gives a radius of 100; only the y values feed the span.
		int max = (centerend - centerstart) / 2;
		controller.pinch(false, x1, y1, max, false);
	}

	public void pinchIn(TouchAction[][] actions) {
		int x1 = actions[0][0].getInt("x");
		int y1 = actions[0][0].getInt("y");
		int y3 = actions[1][0].getInt("y");
		// Example: y1 100 and y3 500 give centerY 200, centerX 300 and max 200; centerX is built
		// from y values and passed as the pinch's second coordinate.
		int centerY = (y3 - y1) / 2;
		int centerX = y1 + centerY;
		int max = y3 - centerX;
		controller.pinch(true, x1, centerX, max, false);
	}


	protected void performEach(TouchAction[] actions) {
		for (TouchAction action : actions) {
			action.performDefault(deviceType, controller, contextType);
		}
	}
}
