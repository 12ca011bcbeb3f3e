/*
 * Clicks a web element on the device after finding it again in a fresh web dump. internalExecute
 * builds an XPath from the stored WEB_ELEMENT, evaluates it against a new dump root, and retries
 * once with a different expression if nothing matches. Depending on where the element's center
 * falls and what is found at that point, it may run MAKE_VISIBLE and look the element up again
 * before clicking its center. Subclasses can change the click through getClickCount, getClickDelay
 * and getActionVerb. prepare closes an open keyboard first and captures PRE_SCREEN.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ForegroundAppInfo;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.image.OperationType;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.deviceactions.analyzer.ActionParameter;
import com.torlelin.image.deviceactions.analyzer.ActionResultStatus;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.image.xpath.XPathService;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.imagestudio.commands.ScriptCommand;

import java.awt.Point;

public class ClickWebElementAction extends NativeElementAction {

	@Override
	protected boolean internalExecute() {
		AbstractDevice device = (AbstractDevice)parameters.get(ActionParameter.DEVICE);
		WebElementNode webElement = (WebElementNode)parameters.get(ActionParameter.WEB_ELEMENT);
		/*
		 * find the selected web element in a fresh web dump
		 */
		String expr = XPathService.getInstance().getNodeText(webElement,false,false);
		WebDumpFetcher webDump = HybridWebElement.createWebDump(device, (String) null);
		DefaultDumpNode docDumpNode2 = new DefaultDumpNode(null, null);
		UiNode root = new WebElementNode(docDumpNode2, webDump, null);
		
		WebElementNode findEl = null;
		try {
			// The dump is fetched once and shared by both attempts, so each XPath is evaluated
			// against the same screen state.
			UiNode[] el = ElementFinder.getInstance().evaluateXPath(expr,root,true,false);
			if (el.length>0)
				findEl =  ((WebElementNode)el[0]);
			else { // 1 more attempt
				// The retry builds the expression with the first flag set to true, and expr keeps
				// this version for the lookup after MAKE_VISIBLE.
				expr = XPathService.getInstance().getNodeText(webElement,true,false);
				el = ElementFinder.getInstance().evaluateXPath(expr,root,true,false);
				if (el.length>0)
					findEl =  ((WebElementNode)el[0]);
			}
		} catch (Exception e) {
			_log.error(e);
		}
		if (findEl instanceof WebElementNode) {
			Point center = getCenter(findEl);
			// The default holds findEl itself, so if findAtPoint throws, allEls[0]==findEl is true
			// and the make-visible path is taken.
			UiNode[] allEls = new WebElementNode[]{findEl};
			try {
					allEls = ElementFinder.getInstance().findAtPoint(center, root, false,false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// For example, on a 1080-wide screen a center x of 1200 triggers MAKE_VISIBLE. The
			// dump is then rebuilt because the page has moved and old coordinates no longer hold.
			if (device.getPhysicalScreenSize().width <center.x || device.getPhysicalScreenSize().height <center.y || allEls[0]==findEl) {
				// bring the element into view and look it up again
				findEl.performOperation(device, OperationType.MAKE_VISIBLE);
				webDump = HybridWebElement.createWebDump(device, (String) null);
				docDumpNode2 = new DefaultDumpNode(null, null);
				root = new WebElementNode(docDumpNode2, webDump, null);
				try {
					// If this lookup fails or finds nothing, findEl keeps the element found before
					// MAKE_VISIBLE.
					WebElementNode el[] = (WebElementNode[])ElementFinder.getInstance().evaluateXPath(expr,root,false,true);
					if (el.length>0)
						findEl =  el[0];
				} catch (Exception e) {
					_log.error(e);
				}
			}
		}
		Point center = getCenter(findEl);
		// A center exactly equal to the width or height still passes, because only strictly larger
		// values throw.
		if (device.getPhysicalScreenSize().width <center.x || device.getPhysicalScreenSize().height <center.y) {
			throw new RuntimeException("Element's center isn't on screen");
		}else
			device.click(null, -1, center.x,center.y,getClickCount(),false,getClickDelay());
		
		// The reported rectangle comes from the element that was actually clicked, which may be
		// the one found again after scrolling.
		results.put(ActionResultStatus.ELEMENT_RECTANGLE, findEl.getVisibleBounds());
		return true;
	}

	/**
	 * Hook for subclasses; the default sends a single click.
	 */
	protected int getClickCount() {
		return 1;
	}

	/**
	 * The value is passed as the last argument of device.click for every click this action sends.
	 */
	protected int getClickDelay() {
		return 100;
	}

	@Override
	public String getDescription() {
		String displayedId = (String)parameters.get(ActionParameter.DISPLAYED_IDENTIFICATION);
		// With a displayed identification of Login, this gives "Click Login (Web)".
		return getActionVerb()+" "+displayedId+" (Web)";
	}

	protected String getActionVerb() {
		return "Click";
	}

	@Override
	public ScriptCommand getCommandImage() {
		return null;
	}

	@Override
	public void prepare(AbstractDevice device) {
		// The device argument may be null, in which case the one stored under DEVICE is used.
		super.prepare(device);
		if (device == null)
			device = (AbstractDevice)parameters.get(ActionParameter.DEVICE);
		ForegroundAppInfo fg = (ForegroundAppInfo) parameters.get(ActionParameter.ACTIVITY);
		if (fg!=null && fg.keyboardOpen) {
			device.closeKeyboard();
			// The screenshot is taken after closing the keyboard, so PRE_SCREEN shows the screen
			// without it.
			results.put(ActionResultStatus.PRE_SCREEN, new CachedImage(device.getScreen(true).getImage()));
		}
	}

	@Override
	public void configure() {
	}
}
