package com.torlelin.image.agent;

import com.torlelin.image.LocatorType;

import java.awt.Rectangle;
import java.util.Map;

/**
 * Locates elements by locator and region on the given platform.
 */
public interface ElementWaiter {

	/**
	 * Waits for an element matching the given locator to appear.
	 * 
	 * @return a map describing the found element
	 */
	Map<?, Object> waitForElementToAppear(String platform, final String fileName, int timeout, int interval,
			Rectangle region, LocatorType locatorType, boolean matchContent,
			String contentToMatch, boolean append, boolean grabFile,
			Rectangle regionToExcludeInCaseContentIsRep);

	/**
	 * Returns the number of elements matching the given locator.
	 */
	int getElementCountInt(String platform, final String fileName, Rectangle region);

	/**
	 * Same count as above, but with a timeout.
	 */
	int getElementCountInt(String platform, final String fileName, Rectangle region, int timeout);
}
