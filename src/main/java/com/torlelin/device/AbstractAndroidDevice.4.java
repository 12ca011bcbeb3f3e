package com.torlelin.device;

import com.torlelin.device.android.DeviceBase;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.injector.InstrumentationBridge;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.ThreadUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringEscapeUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;

public abstract class AbstractAndroidDevice extends AbstractDevice implements AdbDevice {

	protected double androidVersion = 0.0;
	protected InstrumentationBridge agent;
	protected long lastInstallTime = 0;
	protected boolean defaultEnabled = true;
	protected String packageName = null;
	private double scaleX;
	private double scaleY;

	protected void sleepIfFastLaunch(int milisToSleep) {
		// Only the exact property value "false" disables the sleep; a missing property still
		// sleeps.
		boolean fastLaunch = !"false".equals(getDeviceProperty("fast.launch"));
		if (!fastLaunch) {
			return;
		}
		ThreadUtils.sleep(milisToSleep);
	}

	@Override
	public WebElement findWebElement(String byType, String by, int index,
			long timeout, Rectangle rect, boolean isLast, Rectangle imageRect) {
		ensureReady(false, by);
		long start = System.currentTimeMillis();
		// Retries until the element is found or timeout milliseconds pass. A miss is checked again
		// after 200 ms and an exception after 1000 ms. With isLast set the search is limited to
		// imageRect instead of rect.
		while (true) {
			try {
				if (findByPath(byType, by, index, isLast ? imageRect : rect,
						isLast)) {
					return currentElement;
				}
				if (System.currentTimeMillis() - start > timeout) {
					throw new ElementNotFoundException(
							"timeout on nativeFind. Device: "
									+ getDeviceInfo().getName());
				}
				ThreadUtils.sleep(200L);
			} catch (Exception e) {
				if (defaultEnabled) {
					_log.error("Failed to collect web", e);
				}
				if (System.currentTimeMillis() - start > timeout) {
					throw new ElementNotFoundException(
							"Failed to find element, " + byType + ": " + by);
				}
				ThreadUtils.sleep(1000L);
			}
		}
	}

	@Override
	public List<WebElement> findElements(String by, String value) {
		// With neither argument given, every visible View is returned.
		if (by == null && value == null) {
			by = "class";
			value = "android.view.View";
		}

		// A combined "by=value" string in value is split at the first '='. With no '=' by stays
		// null, which then falls into the unknown-method error.
		if (by == null) {
			int pos = value.indexOf('=');
			if (pos >= 0) {
				by = value.substring(0, pos);
				value = value.substring(pos + 1);
			}
		}
		boolean idOnly = false;
		if ("class".equalsIgnoreCase(by)) {
			if ("BUTTON".equalsIgnoreCase(value)) {
				value = "android.widget.Button";
			} else if ("CHECKBOX".equalsIgnoreCase(value)) {
				value = "android.widget.CheckBox";
			} else if ("CHECKED_TEXT_VIEW".equalsIgnoreCase(value)) {
				value = "android.widget.CheckedTextView";
			} else if ("EDIT_TEXT".equalsIgnoreCase(value)) {
				value = "android.widget.EditText";
			} else if ("RADIO_BUTTON".equalsIgnoreCase(value)) {
				value = "android.widget.RadioButton";
			} else if ("TEXT_VIEW".equalsIgnoreCase(value)) {
				value = "android.widget.TextView";
			} else if ("TOGGLE_BUTTON".equalsIgnoreCase(value)) {
				value = "android.widget.ToggleButton";
			} else if ("VIEW".equalsIgnoreCase(value)) {
				value = "android.view.View";
			} else if ("WEBVIEW".equalsIgnoreCase(value)) {
				value = "android.webkit.WebView";
			} else if ("LISTVIEW".equalsIgnoreCase(value)) {
				value = "android.widget.ListView";
			}
		} else if ("id".equalsIgnoreCase(by)) {
			idOnly = true;
		} else {
			// Only class and id are accepted here, even though the message also lists text and
			// partial_text.
			throw new RuntimeException(
					"Unknown by method, could be: class, text, partial_text or id");
		}

		if (!isInstrumentationMode()) {
			throw new InternalException(null,
					"instrumentation is not initialized",
					InternalException.INTERNAL_ERROR);
		}
		List<WebElement> elements;
		if (!idOnly) {
			long start = System.currentTimeMillis();
			println("Get all elements");
			elements = agent.identifyElements(by, value);
			List<WebElement> ans = new ArrayList<WebElement>();
			for (WebElement e : elements) {
				ScaledWebElement element = new ScaledWebElement(e, scaleX,
						scaleY);
				if (element.isDisplayed()) {
					ans.add(element);
				}
			}
			println("Get all elements (" + (System.currentTimeMillis() - start)
					+ ")");
			return ans;
		}
		elements = agent.identifyElements(by, value);
		List<WebElement> ans = new ArrayList<WebElement>();
		for (WebElement e : elements) {
			ScaledWebElement element = new ScaledWebElement(e, scaleX, scaleY);

			// The "a" css value holds the id before the first ';' and the class after it;
			// getElementProperty reads it the same way.
			String id = element.getCssValue("a").split(";")[0];
			if (value.equals(id) && element.isDisplayed()) {
				ans.add(element);
			}
		}
		return ans;
	}

	@Override
	public double getScaleX() {
		return scaleX;
	}

	@Override
	public double getScaleY() {
		return scaleY;
	}

	@Override
	public int getListSize(String elementName, int index, boolean full) {
		ensureReady(true, null);
		// The reply may carry a "count:" prefix. Anything that is not an integer after removing
		// it, including null, is logged and rethrown.
		String s = execute("list.size:" + (full ? "true" : "false"), null);
		try {
			if (s != null && s.startsWith("count:")) {
				s = s.substring("count:".length());
			}
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			String msg = "Could not get rows count, result from device: " + s;
			_log.error(msg);
			throw new RuntimeException(msg);
		}
	}

	@Override
	public String getStatusText() {
		return getInjectorOrInit(true).getCursor().getStatus();
	}

	private boolean findByPath(String method, String by, int index,
			Rectangle rect, boolean isLast) {
		if (method != null) {
			return matchElement(null, method, by, index, rect, isLast);
		}

		// A path is split on a literal double backslash: the regex matches two backslash
		// characters, which are turned into a marker and then split on. Single backslashes stay
		// inside a part.
		String[] parts = by.replaceAll("\\\\\\\\", "##SEP##").split("##SEP##");

		currentElement = null;
		// A trailing "[n]" on a part selects the n-th match at that level, e.g. "class=VIEW[2]"
		// looks for index 2. Only the last part without such a suffix takes the caller's index;
		// earlier parts without one use 0.
		Pattern p = Pattern.compile("(.*)\\[(\\d+)\\]");
		for (int i = 0; i < parts.length; ++i) {
			String part = parts[i];
			int currentIndex = 0;
			Matcher m = p.matcher(part);
			if (m.matches()) {
				part = m.group(1);
				currentIndex = Integer.parseInt(m.group(2));
			} else if (i == parts.length - 1) {
				currentIndex = index;
			}

			// Each part is searched under the element matched by the previous part, because
			// matchElement stores its result in currentElement. The first part has a null parent
			// and searches the whole screen.
			if (matchElement(currentElement, null, part, currentIndex, rect,
					isLast)) {
				continue;
			}
			return false;
		}
		return true;
	}

	private boolean matchElement(WebElement parent, String method, String by,
			int index, Rectangle rect, boolean isLast) {
		if (method == null) {
			int pos = by.indexOf('=');
			if (pos >= 0) {
				method = by.substring(0, pos);
				by = by.substring(pos + 1);
			}
		}

		// Locators prefixed "ui_" go through the injector cursor and report success without
		// checking the result.
		if (method != null && method.startsWith("ui_")) {
			currentElement = getInjectorOrInit(true).getCursor().findElement(method, by,
					index);
			return true;
		}
		if ("class".equalsIgnoreCase(method)) {
			if ("BUTTON".equalsIgnoreCase(by)) {
				by = "android.widget.Button";
			} else if ("CHECKBOX".equalsIgnoreCase(by)) {
				by = "android.widget.CheckBox";
			} else if ("CHECKED_TEXT_VIEW".equalsIgnoreCase(by)) {
				by = "android.widget.CheckedTextView";
			} else if ("EDIT_TEXT".equalsIgnoreCase(by)) {
				by = "android.widget.EditText";
			} else if ("RADIO_BUTTON".equalsIgnoreCase(by)) {
				by = "android.widget.RadioButton";
			} else if ("TEXT_VIEW".equalsIgnoreCase(by)) {
				by = "android.widget.TextView";
			} else if ("TOGGLE_BUTTON".equalsIgnoreCase(by)) {
				by = "android.widget.ToggleButton";
			} else if ("VIEW".equalsIgnoreCase(by)) {
				by = "android.view.View";
			} else if ("WEBVIEW".equalsIgnoreCase(by)) {
				by = "android.webkit.WebView";
			}
		}

		// An index embedded in the value overrides the index passed in.
		IndexedValue iv = new IndexedValue(by);
		if (iv.hasIndex) {
			by = iv.value;
			index = iv.index;
		}

		By locator = null;
		boolean idOnly = false;
		if ("class".equalsIgnoreCase(method)) {
			locator = com.google.android.testing.nativedriver.a.c.className(by);
		} else if ("text".equalsIgnoreCase(method)) {
			locator = com.google.android.testing.nativedriver.a.c.a(by);
		} else if ("partial_text".equalsIgnoreCase(method)) {
			locator = com.google.android.testing.nativedriver.a.c.b(by);
		} else if ("id".equalsIgnoreCase(method)) {
			// For an id lookup every View is fetched and filtered by the id part of the "a" css
			// value below.
			locator = com.google.android.testing.nativedriver.a.c
					.className("android.view.View");
			idOnly = true;
		} else {
			throw new InternalException(null,
					"Unknown by method, could be: class, text, partial_text or id",
					InternalException.USER_INPUT_ERROR);
		}

		try {
			if (!isInstrumentationMode()) {
				throw new InternalException(null,
						"cannot connect to instrumentation",
						InternalException.INTERNAL_ERROR);
			}
            // A plain View class lookup at index 0 goes straight to the agent and always reports
            // success, even when identifyElement yields null.
            if ("class".equals(method) && ("android.view.View".equals(by) || "VIEW".equals(by)) && index==0 ){

               if (isInstrumentationMode()){
					currentElement = (WebElement) agent.identifyElement(method, by, index);
				}
				return true;
			}
			List<WebElement> elements = null;

			long start = System.currentTimeMillis();
			if (parent != null) {
				List<WebElement> webElements = parent.findElements(locator);
				if (webElements != null) {
					elements = new ArrayList<WebElement>();
					for (WebElement w : webElements)
						elements.add(w);
				}
			} else if (isInstrumentationMode()){
				elements = agent.identifyElements(method,
						by);
			}
			println("Get all elements (" + (System.currentTimeMillis() - start)
					+ ")");

			int currentIndex = 0;
			// elements stays null when a parent returns null from findElements, so this loop then
			// throws a NullPointerException that is not caught here.
			for (WebElement tmp : elements) {

				WebElement el = new ScaledWebElement(tmp, scaleX, scaleY);

				String id = el.getCssValue("a").split(";")[0];
				boolean displayed = el.isDisplayed();

				if ((idOnly && by.equals(id) && displayed)
						|| (!idOnly && displayed)) {
					if (rect != null) {
						org.openqa.selenium.Point l = el.getLocation();
						org.openqa.selenium.Dimension s = el.getSize();
						Rectangle elementRect = new Rectangle(l.x, l.y,
								s.width, s.height);
						// When isLast is false the target rectangle is shrunk to its middle 80%,
						// e.g. 100x50 at (0,0) becomes 80x40 at (10,5), so elements only touching
						// the edge are skipped.
						Rectangle rc = isLast ? rect : new Rectangle(
								rect.x + (int) (0.1 * rect.width), rect.y
										+ (int) (0.1 * rect.height),
								(int) (rect.width * 0.8),
								(int) (rect.height * 0.8));
						if (!ElementFinder.getInstance().isVisible(rc,
								elementRect, isLast)) {
							continue;
						}
					} else {
						Rectangle visibleRect = getVisibleRect();
						// Without a rectangle the element counts as on screen if it meets the
						// central 80% of the visible area, or if its clamped centre lies inside
						// the visible area. It is skipped only when both tests fail.
						Rectangle visibleRectEx = new Rectangle(
								visibleRect.x
										+ (int) (0.1 * visibleRect.width),
								visibleRect.y
										+ (int) (0.1 * visibleRect.height),
								(int) (visibleRect.width * 0.8),
								(int) (visibleRect.height * 0.8));
						org.openqa.selenium.Point l = el.getLocation();
						org.openqa.selenium.Dimension s = el.getSize();
						boolean s_vis = visibleRectEx.intersects(new Rectangle(
								l.x, l.y, s.width, s.height));

						int centerX = centerWithin(l.x, s.width,
								visibleRect.width);
						int centerY = centerWithin(l.y, s.height,
								visibleRect.height);

						if (!visibleRect.contains(new Point(centerX, centerY))) {
							if (!s_vis) {
								_log.warn("Element is not seen on screen ..");
								continue;
							}
						}
					}
					// The index counts only elements that passed the id and visibility filters,
					// not the raw list position.
					if (currentIndex == index) {
						currentElement = el;
						_log.warn("3-The element:" + parent + ",method: "+ method +", value: "+by+"- is found");
						return true;
					}
					currentIndex++;
				}
			}
			println("Get all data (" + (System.currentTimeMillis() - start)
					+ ")");
			_log.warn("The element:" + parent + ",method: "+ method +", value: "+by+"- is not found");
			return false;
		} catch (NoSuchElementException e) {

			println("Identify fail: " + e.getMessage());
			_log.warn("The element:" + parent + ",method: "+ method +", value: "+by+"- is not found");
			return false;
		}
	}

	/**
	 * Clamps a negative start to 0 and returns start plus half of size. If that passes max, it
	 * retries with max as the size, e.g. location 900, size 400, max 1000 gives 1100, then 900 +
	 * 500 = 1400 with no further limit.
	 */
	private int centerWithin(int location, int size, int max) {
		if (location < 0) {
			location = 0;
		}
		int current = location + (size / 2);
		if (max > 0 && current > max) {
			return centerWithin(location, max, 0);
		}
		return current;
	}

	public boolean isProcessRunning(String packageName) {

		// Below Android 4.3 the full ps output is searched for the package name as a substring, so
		// it can also match longer names that contain it.
		if (androidVersion < 4.3) {
			String buf = runAdbCommand("ps", null);
			return buf.contains(packageName);
		}
		DeviceBase deviceBase = DeviceBase.get(deviceInfo.getSerialNumber(),
				DeviceBase.getSdkLevel(getHostDevice()));
		String buf;

		// From Android 8 ps needs -A to list all processes. The grep output is empty when nothing
		// matches.
		if (androidVersion >= 8) {
			buf = runAdbCommand("ps", "-A " + (deviceBase.isAvailable() ? "-e | grep " : "| grep ") + packageName);
		} else {
			buf = runAdbCommand("ps", (deviceBase.isAvailable() ? "-e | grep " : "| grep ") + packageName);
		}

		return !buf.isEmpty();
	}

	public boolean forceStopApp(String... packageNames) {
		boolean killed = true;

		// With no names, or an empty first name, the device's own packageName is used. The result
		// reflects only the last package checked.
		if (packageNames == null || packageNames.length == 0 || (packageNames[0].isEmpty() && packageName != null)) {
			packageNames = new String[]{packageName};
		}
		if (androidVersion >= 4) {
			for (String pack : packageNames) {
				runAdbCommand("am", "force-stop " + pack);
				runAdbCommand("am", "kill " + pack);
				// Each retry waits longer, 2 s and then 5 s, before checking again. After three
				// failures the package is cleared as a last resort.
				if (isProcessRunning(pack)) {	//a second attempt
					runAdbCommand("am", "force-stop " + pack);
					runAdbCommand("am", "kill " + pack);
					ThreadUtils.sleep(2000L);
					if (isProcessRunning(pack)) {	//a third attempt
						runAdbCommand("am", "force-stop " + pack);
						runAdbCommand("am", "kill " + pack);

						ThreadUtils.sleep(5000L);
						if (isProcessRunning(pack)) { //Still running....
							_log.warn("Failed to force stop the app, try to re-install it");
							//Re-install the package:
							try {
								clearPackage(pack, false);
							} catch (Exception e) {
								_log.error("Failed to re-install the app", e);
							}
						}
					}
				}

				killed = !isProcessRunning(pack);
			}
		}
		// Below Android 4 nothing is stopped and true is returned.
		return killed;
	}

	@Override
	public void click() {
		ensureReady(true, null);
		currentElement.click();
	}

	@Override
	public void clear() {
		ensureReady(true, null);
		currentElement.clear();
	}

	@Override
	public void sendKeys(String text, ControllerInterface driver,
						 com.torlelin.image.R rightClickOption) {
		// Orientation keywords are handled before any element is required, so they work without a
		// prior find. Any other text needs currentElement.
		ensureReady(false, null);
		if (text != null) {
			if (Orientation.LANDSCAPE.equalsKey(text)) {
				ThreadUtils.sleep(100L);
				if (isInstrumentationMode()) {
					agent.setOrientation(true);
				}
				getInjectorOrInit(true).setLocked(true);
				return;
			} else if (Orientation.PORTRAIT.equalsKey(text)) {
				ThreadUtils.sleep(100L);
				if (isInstrumentationMode()) {
					agent.setOrientation(false);
				}
				getInjectorOrInit(true).setLocked(false);
				return;
			} else if (Orientation.AUTO_ROTATE.equalsKey(text)) {
				return;
			}
		}
		ensureReady(true, null);
		// Null text fails here with a NullPointerException.
		String s = text.replaceAll("\\{enter\\}", "\n").replaceAll("\\{ENTER\\}", "\n");
		currentElement.sendKeys(s);
	}

	@Override
	public String getText() {
		ensureReady(true, null);
		return currentElement.getText();
	}

	private void ensureReady(boolean ensureCurrentElement, String property) {
		// "ui_" properties skip the instrumentation check because they go through the injector
		// cursor.
		if (property != null && property.startsWith("ui_")) {
			return;
		}
		boolean init = isInstrumentationMode();
		if (!init) {
			throw new RuntimeException(
					"Instrumentation has failed. Failed to identify UI elements or the application is not launched.");
		}
		if (ensureCurrentElement && currentElement == null) {
			throw new RuntimeException(
					"Before you can operate on an object you should use WebFind.");
		}
	}

	public String getAppVersion(String appPackage) {
		try {
			String ret = runAdbShellArgs("dumpsys", "package", appPackage);
			String[] lines = ret.split("[\\n\\r]+");
			for (String line : lines) {
				line = line.trim();
				if (line.startsWith("versionName=")) {
					return line.substring("versionName=".length());
				}
			}
			_log.error("Cannot find versionName in output:\n" + ret);
			throw new Exception("Cannot find versionName in output");
		} catch (Throwable t) {
			throw rethrow$(t);
		}
	}

	@Override
	public boolean selectItem(String by, String value, int index) {
		if (isInstrumentationMode()) {
			if (by == null || by.isEmpty()) {
				by = "class=android.view.View";
			}
			// In instrumentation mode, {top} and {bottom} call setSelection on the first match by
			// reflection; {bottom} uses getCount minus 1. Any other value scrolls the element into
			// view and returns false only on an identification error.
			if (value.equalsIgnoreCase("{top}")) {
				agent.callReflection(by, 0, "setSelection,i:0");
				return true;
			} else if (value.equalsIgnoreCase("{bottom}")) {
				int count = Integer.parseInt(agent.callReflection(by, 0,
						"getCount"));
				agent.callReflection(by, 0, "setSelection,i:" + (count - 1));
				return true;
			} else {
				try {
					agent.makeElementVisable(by, value, index);
					return true;
				} catch (InternalException e) {
					if (InternalException.ELEMENT_IDENTIFICATION.equals(e
							.getCauseId())) {
						return false;
					}
					throw e;
				}
			}
		}
		// Without instrumentation, the list is found first, which sets currentElement, before
		// execute works on it.
		if (by == null || by.isEmpty()) {
			findWebElement("class", "android.view.View", 0, 2000L,
					null, false, null);
		} else {
			findWebElement(null, by, 0, 2000L, null, false, null);
		}
		if (value.startsWith("text=")) {
			value = value.substring("text=".length());
		}

		if (value.equalsIgnoreCase("{top}")) {
			try {
				execute("method:setSelection,i:" + 0, null);
				return true;
			} catch (Exception e) {
				_log.error("Exception caught", e);
				return false;
			}
		} else if (value.equalsIgnoreCase("{bottom}")) {
			try {
				int cnt = Integer.parseInt(execute("method:getCount", null));
				execute("method:setSelection,i:" + (cnt - 1), null);
				return true;
			} catch (Exception e) {
				_log.error("Exception caught", e);
				return false;
			}
		} else if (value.startsWith("{") && value.endsWith("}")) {
			String i = value.substring(1, value.length() - 1);
			try {
				execute("method:setSelection,i:" + i, null);
				return true;
			} catch (Exception e) {
				_log.error("Exception caught", e);
				return false;
			}
		} else {
			try {
				return "OK".equals(execute("list.select:" + index + ":",
						StringEscapeUtils.escapeJava(value)));
			} catch (Exception e) {
				_log.error("Exception caught", e);
				return false;
			}
		}
	}

	@Override
	public String execute(String property, String param) {
		ensureReady(true, null);
		// For "jsExe:" the script text after the prefix becomes the parameter.
		if (property != null && property.startsWith("jsExe:")) {
			param = property.substring("jsExe:".length());
			property = "jsExe:";
		}
		return getElementProperty(property, param, currentElement);
	}

	public String getElementProperty(String property, String param, WebElement element) {
		String ret;
		if ("selected".equalsIgnoreCase(property)) {
			ret = element.getAttribute("method:isChecked");
		} else if ("checked".equalsIgnoreCase(property)) {
			ret = element.getAttribute("method:isChecked");
		} else if ("enabled".equalsIgnoreCase(property)) {
			ret = element.getAttribute("method:isEnabled");
		} else if ("slide".equalsIgnoreCase(property)) {
			ret = element.getAttribute("method:isProgress");
		} else if ("text".equalsIgnoreCase(property)) {
			ret = element.getText();
		} else if ("id".equalsIgnoreCase(property)) {
			try {
				String s = element.getCssValue("a");
				ret = s.split(";")[0];
			} catch (Exception e) {
				ret = null;
			}
		} else if ("class".equalsIgnoreCase(property)) {
			try {
				String s = element.getCssValue("a");
				ret = s.split(";")[1];
			} catch (Exception e) {
				ret = null;
			}
		} else {
			// Properties not handled above are sent as the property name followed by the
			// hex-encoded parameter.
			ret = element.getAttribute(property
					+ EncryptUtils.stringToHex(param));
		}
		return ret;
	}
}
