/*
 * Wraps a WebElement so that its location and size come back multiplied by fixed x and y scale
 * factors, while actions and searches go straight to the wrapped element. Attribute, CSS, tag and
 * text reads are cached from their first successful read and never refreshed, so the wrapper
 * reflects the element as first queried. Geometry is resolved once, preferring a combined
 * "sync.get.location:" attribute over separate location and size calls.
 */
package com.torlelin.device;

import com.torlelin.image.agent.android.adb.screen.injector.AndroidInstrumentationHandlerImpl;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.ProgressListener;

import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class ScaledWebElement implements WebElement {
	private static final Logger _log = Logger.getLogger(ScaledWebElement.class);

	private WebElement delegate;
	private Properties attributeCache = new Properties();
	private Properties cssCache = new Properties();

	private Point point = null;
	private Dimension size = null;

	private String tag = null;
	private String text = null;

	private double scaleX = 1;
	private double scaleY = 1;

	public ScaledWebElement(WebElement delegate, Double scaleX, Double scaleY) {
		this.delegate = delegate;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	@Override
	public void clear() {
		delegate.clear();
	}

	@Override
	public void click() {
		delegate.click();
	}

	@Override
	public WebElement findElement(By by) {
		return delegate.findElement(by);
	}

	@Override
	public List<WebElement> findElements(By by) {
		return delegate.findElements(by);
	}

	@Override
	public String getAttribute(String attribute) {
		// Only values that JSResult.extractResult turns into non-null text are cached. A raw value
		// that cannot be extracted is returned as is and fetched again on the next call.
		if (attributeCache.containsKey(attribute)) {
			return attributeCache.getProperty(attribute);
		}
		String attrValue = delegate.getAttribute(attribute);
		// The cache stores the extracted result, and the caller receives the same extracted form
		// whenever one is available.
		String value = JSResult.extractResult(attrValue);
		if (value != null) {
			attributeCache.setProperty(attribute, value);
		}
		return value != null ? value : attrValue;
	}

	@Override
	public String getCssValue(String propertyName) {
		if (cssCache.containsKey(propertyName)) {
			return cssCache.getProperty(propertyName);
		}
		String cssValue = delegate.getCssValue(propertyName);
		cssCache.setProperty(propertyName, cssValue);
		return cssValue;
	}

	/**
	 * The sync attribute must hold four comma-separated integers, x,y,width,height. For example,
	 * "10,20,100,50" with scaleX 2 and scaleY 0.5 gives point (20,10) and size (200,25), with
	 * fractions truncated. A part that fails to parse, or an answer not in four parts, falls back
	 * to getLocation or getSize, scaled the same way.
	 */
	private void resolveGeometry() {
		if (point == null) {
			String sync = delegate.getAttribute("sync.get.location:");
			if (sync != null) {
				String[] nums = sync.split(",");
				if (nums.length == 4) {
					try {
						point = new Point(Integer.parseInt(nums[0]),
								Integer.parseInt(nums[1]));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						size = new Dimension(Integer.parseInt(nums[2]),
								Integer.parseInt(nums[3]));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The scaling is applied when either factor differs from 1.
					if (scaleX != 1 || scaleY != 1) {
						if (point != null) {
							Double f = new Double(point.getX() * scaleX);
							int x = f.intValue();
							f = new Double(point.getY() * scaleY);
							int y = f.intValue();
							point = new Point(x, y);
						}
						if (size != null) {
							// Height is multiplied by scaleY and width by scaleX.
							Double h = new Double(size.getHeight() * scaleY);
							Double w = new Double(size.getWidth() * scaleX);
							size = new Dimension(w.intValue(), h.intValue());
						}
					}
				}
			}
		}
		if (point == null) {
			point = delegate.getLocation();

			Double f = new Double(point.getX() * scaleX);
			int x = f.intValue();
			f = new Double(point.getY() * scaleY);
			int y = f.intValue();
			point = new Point(x, y);
		}
		if (size == null) {
			size = delegate.getSize();

			Double h = new Double(size.getHeight() * scaleY);
			Double w = new Double(size.getWidth() * scaleX);
			size = new Dimension(w.intValue(), h.intValue());
		}

	}

	@Override
	public Point getLocation() {
		// A delegate whose class name contains the instrumentation handler's class name, such as
		// one of its nested classes, returns its own location unscaled and skips the cached
		// geometry.
		if (delegate.getClass().getName()
				.contains(AndroidInstrumentationHandlerImpl.class.getName())) {
			return delegate.getLocation();
		} else {
			resolveGeometry();
			return point;
		}
	}

	public static void dumpWebElements(AdbDevice device,
			DumpTreeOverlay overlay, List<WebElement> webElements,
			ProgressListener progressListener) {
		// Each element's web dump is refreshed into the overlay against the device rectangle. A
		// failure is logged and the loop moves on, and the listener is disposed after every
		// element, not once at the end.
		for (WebElement e : webElements) {
			try {
				overlay.refresh(HybridWebElement.createWebDump(device, e,
						progressListener), device.getDeviceRectangle());
			} catch (Exception e1) {
				_log.error("Failed to get web dump ", e1);
			} finally {
				progressListener.dispose();
			}
		}

	}

	@Override
	public Dimension getSize() {
		if (delegate.getClass().getName()
				.contains(AndroidInstrumentationHandlerImpl.class.getName()))
			return delegate.getSize();
		else {
			resolveGeometry();
			return size;
		}

	}

	@Override
	public String getTagName() {
		// Cached only once a non-null value is read; a null tag or text is fetched again on each
		// call.
		if (tag == null)
			tag = delegate.getTagName();
		return tag;
	}

	@Override
	public String getText() {
		if (text == null)
			text = delegate.getText();
		return text;
	}

	@Override
	public boolean isDisplayed() {
		return delegate.isDisplayed();
	}

	@Override
	public boolean isEnabled() {
		return delegate.isEnabled();
	}

	@Override
	public boolean isSelected() {
		return delegate.isSelected();
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		delegate.sendKeys(keysToSend);
	}

	@Override
	public void submit() {
		delegate.submit();
	}

}
