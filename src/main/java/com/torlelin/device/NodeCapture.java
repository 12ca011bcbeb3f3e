/*
 * Contract for capturing a UiNode into a UniqueXPathGenerator, either scaled with optional file
 * output or plain, and for building a node's text from its text and content description.
 */
package com.torlelin.device;

import com.torlelin.device.dump.UiNode;
import com.torlelin.image.xpath.UniqueXPathGenerator;

public interface NodeCapture {
	public UniqueXPathGenerator captureNodeScaled(UiNode node, int scale, boolean writeToFile);
	public String getNodeText(UiNode node, boolean includeText, boolean includeContentDescription);
	public UniqueXPathGenerator captureNode(UiNode node);
}
