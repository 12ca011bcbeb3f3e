/*
 * Base for commands that act on a native UI element found in a recorded dump. prepare first brings
 * that element into view. For each recorded scrollable ancestor, it checks whether the next nested
 * element is already well inside the screen. If not, it selects that element within the ancestor
 * by text, by an id or label attribute, or by position, then waits for the screen to change and
 * recaptures the dump. Finally it re-finds the original element in the latest dump and stores it
 * under CONSUMER, where subclasses' configure and internalExecute read it.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.deviceactions.analyzer.ActionParameter;
import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.image.xpath.XPathService;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public abstract class NativeElementAction extends AnalyzerCommand {
	@Override
	protected boolean isSyncRequired() {
		return true;
	}	
	
	
	@Override
	public void prepare(AbstractDevice device) {
		super.prepare(device);
		// A null device falls back to the DEVICE parameter. The base prepare has already received
		// the original argument.
		if (device == null) {
			device = (AbstractDevice) parameters.get(ActionParameter.DEVICE); 
		}
		UiNode originalConsumer = (UiNode) parameters.get(ActionParameter.ORIGINAL_CONSUMER);
		@SuppressWarnings("unchecked")
		ArrayList<UiNode> scrollableParents = (ArrayList<UiNode>) parameters.get(ActionParameter.SCROLLABLE_PARENTS_LIST);
		UiNode parent;
		UiNode child;
		UiNode[] elements;
		String attribute = "";
		// This is the attribute used for selection when text is unavailable: "id" on Android and
		// "accessibilityLabel" on iOS types. Other device types keep the empty string.
		switch (device.getDeviceType()) {
			case ANDROID:
				attribute = "id";
				break;
			case IOS:
			case IOS_APP:
				attribute = "accessibilityLabel";
				break;
		}
		int index = 0;
		UiNode consumerElement = (UiNode) parameters.get(ActionParameter.CONSUMER);
		UiNode consumerParent = null;
		if (scrollableParents != null) {
			for (int i = 0; i < scrollableParents.size(); ++i) {
				parent = scrollableParents.get(i);
				String xpath = XPathService.getInstance().getNodeText(parent, false, false);
				// Finds the current ancestor in the current dump. This line sits outside the try,
				// so an empty result throws out of prepare.
				consumerParent = ElementFinder.getInstance().evaluateXPath(xpath, consumerElement, true, false)[0];
				child = null;
				boolean forcedExtended = false;
				// The chain walks from outer to inner. Each ancestor's target is the next
				// ancestor, and the last ancestor's target is the original consumer.
				if (i == scrollableParents.size() - 1) {
					child = originalConsumer;
				} else {
					child = scrollableParents.get(i + 1);
				}
				try {
					xpath = XPathService.getInstance().getNodeText(child, false, false);
					elements = ElementFinder.getInstance().evaluateXPath(xpath, consumerElement, true, false);
					// When the strict XPath finds nothing, the extended form is tried.
					// forcedExtended then forces attribute-based selection instead of text.
					if (elements.length == 0) {
						xpath = XPathService.getInstance().getNodeText(child, true, false);
						elements = ElementFinder.getInstance().evaluateXPath(xpath, consumerElement, true, false);
						forcedExtended = true;
					}
					if (elements.length > 0) {
						child = elements[0];
					}					
					// The visible test needs the centre's x strictly inside the screen width and
					// its y more than 100 from both the top and bottom edges. On a screen 1920
					// tall, y must be between 101 and 1819.
					if (elements.length > 0) {
						// the element is already inside the visible screen area, no list selection needed
						if (0 < getCenter(elements[0]).x && 100 < getCenter(elements[0]).y &&
                device.getPhysicalScreenSize().width > getCenter(elements[0]).x && device.getPhysicalScreenSize().height - 100 > getCenter(elements[0]).y) {
                _log.debug("element is visible, skipping scroll to view.");
							continue;
						}
					}
				} catch (Exception e) {	}
				// This point is reached when the target is off screen or its lookup failed. Text
				// is tried first, as in "text=Settings". A null text produces the string
				// "text=null", which the next check catches.
				String selection = "text=" + getText(child);
				index = 0;
				// When text is missing or the match was extended, the attribute is used instead.
				// If that attribute is also absent, the selection becomes "{n}", where n is the
				// target's position among all nodes under the ancestor. Otherwise, index is set to
				// the target's position among nodes sharing the attribute value. For example, the
				// third row with id "item" gives index 2.
				if (selection.equals("text=" + null) || forcedExtended) {
					selection = attribute + "=" + child.getPropertyValue(attribute);
					if (child.getPropertyValue(attribute) == null) {
						int finalIndex = 0;
						try {
							UiNode[] possibles = ElementFinder.getInstance().evaluateXPath("//*", consumerParent, false, true);
							for (UiNode possible: possibles) {
								if (possible.equals(child)) {
									selection = "{" + finalIndex + "}";
									break;
								}
								++finalIndex;
							}
						} catch (Exception e) {
							_log.error(e);
						}						
					}
					else {
						try {
							UiNode[] possibles = ElementFinder.getInstance().evaluateXPath("//*[@" + attribute + "='" + child.getPropertyValue(attribute) + "']", consumerParent, false, true);
				            int possibleIndex = 0;
				            for (UiNode possible : possibles) {
				            	if (possible.equals(child)) {
				                    break;
				                }						                    
				                ++possibleIndex;
				            }
				            index = possibleIndex;
				        } catch (Exception e) {
				        	_log.error(e);
				        }
					}					
				}
				
				try {
					// After selecting, it waits until the screen changes from the previous shot, at
					// most 2 seconds.
					device.selectIndexed("class=" + consumerParent.getPropertyValue("class"), selection, index);
					// If the screen still matches the baseline after 2 seconds, the loop ends
					// anyway and the dump is recaptured regardless.
					BufferedImage previousShot = device.getScreen(false).getImage();
					long waitEnd = System.currentTimeMillis() + 2000;
					while (ImageUtils.isSimilarImage(device.getScreen(true).getImage(), previousShot, 0) && System.currentTimeMillis() < waitEnd) {
					    try {
							Thread.sleep(20);
						} catch (InterruptedException e) { }													
					}
					// The fresh dump replaces consumerElement, so later ancestors and the final
					// lookup search the scrolled screen. Any failure in this block is logged, and
					// the loop continues with the previous dump.
					consumerElement = device.captureDump(CodeLoc.CL0132);					
				} catch (Exception e) {
					_log.error("Can't list select, continueing anyway", e);
				}								
			}
		}		
		UiNode foundConsumer = null;
		elements = null;
		try {
			// The final lookup tries the strict XPath of the original consumer first, then the
			// extended form. The first match becomes CONSUMER; if nothing matches, a
			// RuntimeException is thrown.
			elements = ElementFinder.getInstance().evaluateXPath(XPathService.getInstance()
            .getNodeText(originalConsumer, false, false), consumerElement, true, false);
		} catch (Exception e) {
			_log.error(e);
		}
		if (elements == null || elements.length == 0) {
			try {
				elements = ElementFinder.getInstance().evaluateXPath(XPathService.getInstance()
                .getNodeText(originalConsumer, true, false), consumerElement, true, false);
			} catch (Exception e) {
				_log.error(e);
			}
		}
		foundConsumer = (elements != null && elements.length != 0) ? elements[0] : null;		
		if (foundConsumer != null) {
		    UiNode consumer = foundConsumer;
		    parameters.put(ActionParameter.CONSUMER, consumer);
		} else {
			throw new RuntimeException("Can't find native element on follower.");
		}		
	}
}
