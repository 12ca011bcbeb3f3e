/*
 * Handles scrollable containers. internalExecute does nothing and returns true; the work happens
 * in configure. configure sets ORIGINAL_CONSUMER, which NativeElementAction.prepare uses as the
 * innermost target when scrolling into view. It takes the last entry of SCROLLABLE_PARENTS_LIST,
 * captures a dump for that entry's XPath, and swaps in the matching live node when one is found.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.deviceactions.analyzer.ActionParameter;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.image.xpath.XPathService;
import com.torlelin.imagestudio.commands.ScriptCommand;

import java.awt.Point;
import java.util.ArrayList;

public class ScrollToView extends NativeElementAction {
	@Override
	public void configure() {
		@SuppressWarnings("unchecked")
		ArrayList<UiNode> scrollableParents = (ArrayList<UiNode>) parameters.get(ActionParameter.SCROLLABLE_PARENTS_LIST);
		// SCROLLABLE_PARENTS_LIST must be present and non-empty, or this line throws.
		UiNode originalConsumer = scrollableParents.get(scrollableParents.size() - 1);
		String xpath = XPathService.getInstance().getNodeText(originalConsumer, false, false);
		AbstractDevice device = (AbstractDevice) parameters.get(ActionParameter.DEVICE);
		UiNode dump = device.captureDump(CodeLoc.CL0133, xpath);
		UiNode[] nodes = new UiNode[0];  
		try {
			nodes = ElementFinder.getInstance().evaluateXPath(xpath, dump, true, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (nodes.length == 0) {
			xpath = XPathService.getInstance().getNodeText(originalConsumer, true, false);
		}
		if (nodes.length > 0) {
			originalConsumer = nodes[0];
		}
		UiNode originalConsumerEquiv = null;
		try {
			// ORIGINAL_CONSUMER becomes the element found 10 px right and 10 px down from the
			// top-left of the node's visible bounds. For example, bounds starting at (40,300) give
			// a probe at (50,310). If that lookup fails, the stack trace is printed and the
			// parameter is set to null.
			originalConsumerEquiv = ElementFinder.getInstance().findAtPoint(new Point(originalConsumer.getVisibleBounds().x + 10, originalConsumer.getVisibleBounds().y + 10), originalConsumer, true, false)[0];
		} catch (Exception e) {
			e.printStackTrace();
		}		
		parameters.put(ActionParameter.ORIGINAL_CONSUMER, originalConsumerEquiv);	
	}

	@Override
	protected boolean internalExecute() {
		return true;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public ScriptCommand getCommandImage() {
		return null;
	}
}
