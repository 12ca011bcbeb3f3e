/*
 * Base for input-event actions that lazily collect and cache what was at the event point before
 * and after execution. That covers native element locators, resolved web elements, a web dump with
 * its matching node, and an image region detected in the pre-action screenshot. The collect
 * methods are synchronized and return the cached value once it is non-null, so repeated calls from
 * the data collector and later readers query the device only once. A null result is not cached and
 * is retried on the next call. The getters only read fields, except getImageRectangle, which may
 * run detection.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.WebElementNode;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.deviceactions.analyzer.ViewSelector;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.imagestudio.ImageRegionDetector;
import com.torlelin.recorder.ScreenMetrics;
import com.torlelin.recorder.WebElementResolver;
import com.torlelin.recorder.locator.ElementLocator;
import com.torlelin.utils.NullProgressListener;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;

public abstract class InputAction extends AtomicAction implements ActionData {

	/**
	 * Subclasses pass this to the reporter's touch calls; it unboxes to false.
	 */
	protected static final boolean PERFORM_SYNCHRONIZED_TOUCHES = Boolean.FALSE;
	
	private static final long serialVersionUID = 3283154819051900754L;
	protected Point eventPoint;
	protected Rectangle imageRectangle = null;
	protected com.torlelin.recorder.locator.ElementLocator preNativedata = null;
	protected String preWebElement = null;
	protected com.torlelin.recorder.locator.ElementLocator postNativedata = null;
	protected String postWebElement = null;
	
	protected WebDumpFetcher preWebDump = null;
	protected WebElementNode preWebSearchElement = null;
	protected int preNativeIndex = -1;

	InputAction(Device device, InputEvent event, Point eventPoint) {
		super(device, event);
		this.eventPoint = eventPoint;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(super.toString());
		b.append("\t").append("Event coordinates = (" + getPoint().x + "," + getPoint().y + ")\n");
		b.append("\t").append("Event time = " + event.getWhen() + "\n");
		b.append("\t").append("Event ID = " + event.hashCode() + "\n");
		return b.toString();
	}
	
	@Override
	public InputEvent getEvent() {
		return event;
	}

	/**
	 * Casts unconditionally, so calling it on an action built from a non-mouse event throws
	 * ClassCastException.
	 */
	public MouseEvent getMouseEvent() {
		return (MouseEvent)event;
	}
	
	@Override
	public Point getPoint(){
		return eventPoint;
	}
	
	public synchronized ElementLocator collectPreNativeData() {
		if (preNativedata != null){return preNativedata;}
		// On WP8, a search element that is already known drives the lookup. In every other case,
		// including WP8 without one, the element is found by point alone.
		if (getDeviceForExecution().getDeviceType() == DeviceType.WP8 && preSearchElement != null) {
		    preNativedata = (ElementLocator) getDeviceForExecution().getElementAt(eventPoint, preSearchElement);
		} else {
		    preNativedata = (ElementLocator) getDeviceForExecution().findElementAt(eventPoint);
		}
		// When no search element was known yet, the locator's own one is kept for later calls.
		if (preSearchElement == null && preNativedata != null && preNativedata.getSearchElement() != null) {
		    preSearchElement = preNativedata.getSearchElement();
		}
		
		return preNativedata;
	}
	
	@Override
	public ElementLocator getPreNativeData(){
		return preNativedata;
	}
	
	@Override
	public int getPreNativeIndex(){
		return preNativeIndex;
	}	

	public synchronized String collectPreWebElement(){
		if (preWebElement != null){return preWebElement;}
		if (preNativedata == null){
			collectPreNativeData();
		}
		// Web resolution needs the native locator at the point, so null is returned when there is
		// none.
		if (preNativedata == null) return null;
		WebElementResolver resolver = new WebElementResolver(getDeviceForExecution());
		preWebElement = resolver.findWebElementAt(preNativedata, getPreNativeSearchElement());
		return preWebElement;
	}
	
	@Override
	public String getPreWebElement(){
		return preWebElement;
	}

	/**
	 * Unlike collectPreWebElement, this checks the cached dump only after the web element, so a
	 * dump is fetched only when the point resolves to a web element.
	 */
	public synchronized WebDumpFetcher collectPreWebDump(){
		if (preWebElement == null){
			if (preNativedata == null){
				collectPreNativeData();
			}
			if (preNativedata == null) return null;
			WebElementResolver resolver = new WebElementResolver(getDeviceForExecution());
			preWebElement = resolver.findWebElementAt(preNativedata, getPreNativeSearchElement());
		}
		if (preWebElement == null) return null;
		if (preWebDump != null){return preWebDump;}
		try{
			// The first collected log entry is taken as the dump. An empty list throws, and the
			// outer catch logs it and returns null.
			List<?> logs = getDeviceForExecution().collectLogs(false, NullProgressListener.getInstance());
			preWebDump = (WebDumpFetcher)logs.get(0);
			//Create important web data
			if (preWebDump != null) {
				// The dump is wrapped in a node tree under an empty parent so the element finder
				// can search it by point, and ViewSelector then narrows the hits to the single
				// node stored in preWebSearchElement. If that step fails, the dump is still kept
				// and returned.
				DefaultDumpNode parent = new DefaultDumpNode(null, null);
				WebElementNode webDumpRoot = new WebElementNode(parent, preWebDump, null);
				try{
					preWebSearchElement = (WebElementNode) ViewSelector.findViewAt(ElementFinder.getInstance().findAtPoint(getPoint(), webDumpRoot, true, false), getPoint(), getDeviceForExecution());		
				} catch (Exception e) {
					_log.error("Failed to find web identification", e);
				}
			}
		} catch (Exception e) {
			_log.error("Failed to collect web dump", e);
		}
		return preWebDump;
	}
	
 	@Override
	public WebDumpFetcher getPreWebDump(){
		return preWebDump;
	}
 	
	@Override
	public WebElementNode getPreWebSearchElement(){
		return preWebSearchElement;
	}

	public synchronized ElementLocator collectPostNativeData(){
		if (postNativedata != null){return postNativedata;}
		// After the action the lookup is by point only, with no WP8 search-element path.
		postNativedata = (ElementLocator)getDeviceForExecution().findElementAt(eventPoint);
		return postNativedata;
	}
 	
	@Override
	public ElementLocator getPostNativeData(){
		return postNativedata;
	}
	
	public synchronized String collectPostWebElement(){
		if (postWebElement != null){return postWebElement;}
		if (postNativedata == null){
			collectPostNativeData();
		}
		if (postNativedata == null) return null;
		// Without a screen listener no post web element is resolved, although the native data
		// stays cached. The resolver gets no search element here.
		if (getDeviceForExecution().getProxySettings().getScreenListener() == null){return null;}
		WebElementResolver resolver = new WebElementResolver(getDeviceForExecution());
		postWebElement = resolver.findWebElementAt(postNativedata, null);
		return postWebElement;
	}
	
	@Override
	public String getPostWebElement(){
		return postWebElement;
	}	

	/**
	 * Returns null in manual mode or when there is no pre-action screenshot. iOS and iOS app
	 * devices use iPhone metrics, and all others use the default metrics. The detector's rectangle
	 * starts at the event point shifted up and left by half the drag distance: for example, a
	 * point (200, 300) with a half drag distance of 10 gives a corner at (190, 290). Only a
	 * successful detection is cached, so a failure is retried on the next call.
	 */
	public Rectangle analyzeImageRectangle() {
		if (ProductConfig.isManualMode()) {
			return null;
		}
		if (getPreActionScreenShot() == null) return null;
		if (imageRectangle != null) {
			return imageRectangle;
		}
		DeviceType deviceType = getDeviceForExecution().getDeviceType();
		ScreenMetrics screenMetrics = (deviceType == DeviceType.IOS) || (deviceType == DeviceType.IOS_APP)? ScreenMetrics.iphoneMetrics : ScreenMetrics.defaultMetrics;
		ImageRegionDetector imageRegionDetector = new ImageRegionDetector(getPreActionScreenShot(), new Rectangle(getPoint().x - screenMetrics.getHalfDragDistance(), getPoint().y - screenMetrics.getHalfDragDistance(), screenMetrics.getRetries(), screenMetrics.getRetries()), screenMetrics.getPollTimeout(), screenMetrics.getSwipeDuration(), screenMetrics.getTapDuration(), screenMetrics.getLongPressDuration());
		if (imageRegionDetector.start()) {
			imageRectangle = imageRegionDetector.getRegion();
			return imageRectangle;
		}
		return null;
	}
	/**
	 * Not a plain getter: it may run image detection on its first call.
	 */
	@Override
	public Rectangle getImageRectangle(){
		return analyzeImageRectangle();
	}
}
