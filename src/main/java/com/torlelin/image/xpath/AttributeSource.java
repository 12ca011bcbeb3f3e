/*
 * Contract for choosing which attributes of a UiNode get carried over, and how.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.dump.UiNode;

import java.util.List;

public interface AttributeSource {

	public List<AttributeSpec> getAttributes(UiNode orig);
	

}
