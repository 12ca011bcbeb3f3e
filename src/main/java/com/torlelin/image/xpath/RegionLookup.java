package com.torlelin.image.xpath;

import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ImageRegion;

import java.awt.Rectangle;

/**
 * Use this lookup mechanism to find an element matching an XPATH.<br>
 *
 */
public class RegionLookup {

	/**
	 * The parameters are captured once and passed to ElementFinder unchanged on every resolve
	 * call.
	 */
	final int index;
	final Rectangle bounds;
	final boolean centerOnly;
	final Rectangle innerBounds;

	public RegionLookup(int index, Rectangle bounds, boolean centerOnly, Rectangle innerBounds) {
		this.index = index;
		this.bounds = bounds;
		this.centerOnly = centerOnly;
		this.innerBounds = innerBounds;
	}

	/**
	 * resolves a region
	 * 
	 * @param xpath the xpath expression
	 * @param node  the node to search in
	 * 
	 * @return the region found by the element finder
	 */
	public ImageRegion resolve(String xpath, UiNode node) {
		return ElementFinder.getInstance().findElement(index, bounds, centerOnly, innerBounds, xpath, node);
	}

}
