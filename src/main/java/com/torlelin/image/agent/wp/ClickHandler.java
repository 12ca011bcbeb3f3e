/*
 * Turns a screen point into a device action or into an element-relative target. process casts the
 * device to WPDevice and sends a press-and-hold when doubleTap is set, or a tap otherwise, through
 * the WPDeviceManager singleton, and times the call with a TaskTimer. findElementAt and
 * clickElementByPoint ask the device for the first visible element of a list, take the click
 * point's offset from that element's top-left corner and divide it by the device's score for the
 * element, to build a coordinate-based HybridWebElement.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.Device;
import com.torlelin.device.HybridWebElement;
import com.torlelin.imagestudio.model.TaskTimer;
import com.torlelin.image.agent.wp.element.WPElement;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class ClickHandler {
	static Logger log = Logger.getLogger(ClickHandler.class);
	private Device device = null;
	private Point clickPoint = null;
	private List<WebElement> elements = null;
	private boolean doubleTap;

	public ClickHandler(Device device, Point clickPoint, boolean doubleTap) {
		super();
		this.device = device;
		this.clickPoint = clickPoint;
		this.doubleTap = doubleTap;
	}

	public void process() {
		WPDevice wpDevice = (WPDevice) device;
		TaskTimer cpt = new TaskTimer(log);
		cpt.start();
		if (doubleTap)
			WPDeviceManager.getInstance().pressAndHoldPoint(device, clickPoint);
		else
			WPDeviceManager.getInstance().tapPoint(device, clickPoint);
		cpt.logElapsedTo("Click processor for Windows Phone", log);
	}

	/**
	 * Uses only the first element whose automation id is the virtual keyboard type, and reports
	 * whether its rectangle contains the click point. Any exception, such as a ClassCastException
	 * when an element is not a WPElement, is logged and gives false.
	 */
	private boolean isInsideKeyboard() {
		try {
			for (WebElement webElement : elements) {
				WPElement wpElement = (WPElement) webElement;
				if (wpElement.getAutomationId() != null
						&& wpElement.getAutomationId().equals(
								WPConstants.VIRTUAL_KEYBOARD_TYPE)) {
					Rectangle rect = new Rectangle(wpElement.getX(),
							wpElement.getY(), wpElement.getWidth(),
							wpElement.getHeight());
					return rect.contains(clickPoint);
				}
			}
			return false;
		} catch (Exception ex) {
			log.warn("Cannot check if click was performed inside keyboard", ex);
			return false;
		}
	}

	public void clickElementByPoint() {
		WebElement firstVisibleElement = ((WPDevice) device)
				.findFirstElement(elements);

		double x = (clickPoint.getX() - firstVisibleElement.getLocation().x);
		double y = (clickPoint.getY() - firstVisibleElement.getLocation().y);
		double score = ((WPDevice) device)
				.getScore((WPElement) firstVisibleElement);

		HybridWebElement element = new HybridWebElement(device, "coordinate",
				firstVisibleElement, (int) (x / score), (int) (y / score),
				false);
		element.click();
	}

	public HybridWebElement findElementAt(List<WebElement> elements) {
		WebElement firstVisibleElement = ((WPDevice) device)
				.findFirstElement(elements);
		if (firstVisibleElement == null)
			return null;
		if (clickPoint == null)
			return null;
		double x = (clickPoint.getX() - firstVisibleElement.getLocation().x);
		double y = (clickPoint.getY() - firstVisibleElement.getLocation().y);

		Rectangle elementBounds = new Rectangle(firstVisibleElement.getLocation().x,
				firstVisibleElement.getLocation().y,
				firstVisibleElement.getSize().width,
				firstVisibleElement.getSize().height);
		if (!elementBounds.contains(clickPoint.getX(), clickPoint.getY())) {
			return null;
		}
		// Example: a click at (300, 500) on an element at (100, 200) gives offsets (200, 300). A
		// score of 2.0 then turns these into (100, 150); the int casts truncate any fraction.
		double score = ((WPDevice) device)
				.getScore((WPElement) firstVisibleElement);

		return new HybridWebElement(device, "coordinate",
				firstVisibleElement, (int) (x / score), (int) (y / score),
				false);
	}
}
