/*
 * Adapts a native iOS view, addressed by a selector string and an index, to Selenium's WebElement
 * so the agent can drive it through UiScriptLocator commands. A read or action is answered from a
 * UIElement snapshot or UiNode dump when one is set, or else by a command sent through the bridge
 * built in the constructor. getLocation caches bounds and may replace actualIndex with the zIndex
 * the device reports. click and sendKeys address the element by index, while the scroll, script,
 * picker and property calls use actualIndex. clearLocation must be called before the next
 * getLocation will query again.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.AbstractDeviceInfo;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.ios.DeviceTransform;
import com.torlelin.image.agent.iphone.iosbridge.IosUsbmuxDevice;
import com.torlelin.logging.Log4jConfig;

import java.awt.Rectangle;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;
import org.python.jline.internal.Log;

public class IosNativeElement implements WebElement {

	private static Logger _log = Logger.getLogger(IosNativeElement.class);	
	
	
	public static final String REPLACE_TARGET_VIEW_KEY = "ios.replace.target.view.for.getting.location";
	
	/**
	 * Selector after escapePercent in the constructor; setSelector stores its argument without
	 * that escaping.
	 */
	String selector;
	UiScriptLocator bridge;
	/**
	 * Cached frame, null until getLocation fills it and reset by clearLocation.
	 */
	public Rectangle bounds;
	private UIElement element;
	/**
	 * Scale applied to snapshot frame coordinates in getLocation and passed to the bridge for
	 * frame queries.
	 */
	private double rate = 1.0;
	
	boolean landscape = false;
	Rectangle screenBounds ;
	/**
	 * index is the caller's position among matches; actualIndex starts equal to it and is
	 * overwritten with the zIndex that getElementFrame reports.
	 */
	int index = 0;
	int actualIndex = 0;
	UiNode dump = null;
	AbstractDeviceInfo device;
	
	public IosNativeElement(DeviceTransform transform,AbstractDeviceInfo device,String selector, 
			int index,double rate,boolean landscape, Rectangle screenBound,IosUsbmuxDevice usbmux,int port, String objcBlocks ) {
		bridge = new UiScriptLocator(transform,device.getHost() ,usbmux,port ,landscape,objcBlocks);
		this.device = device;
		this.selector = escapePercent(selector);
		this.landscape = landscape;
		// The bridge recomputes the scale only for a non-null selector, tested before escaping;
		// with no selector the given rate is kept.
		this.rate = selector == null ? rate : bridge.computeRate(rate ,screenBound.width, screenBound.height,device);
		this.screenBounds = screenBound;
		this.index = index;
		this.actualIndex = index;
	}

	
	public void setDump(UiNode dump) { this.dump = dump; }

	@Override
	public void clear() {
		// Clearing sends an empty string through the plain-text branch of sendKeys.
		sendKeys("");
	}

	@Override
	public void click() {
		bridge.click(selector, index);
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		// Always false here; the device's enabled state is read through getAttribute or
		// getProperty with "enabled".
		return false;
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		for (CharSequence seq : keysToSend) {
			// Each sequence is escaped, then matched against two directive forms; anything else is
			// typed as text.
			String str = escapePercent(seq.toString());
			if (str.startsWith("{date:") && str.endsWith("}")) {
				// Strips "{date:" and "}" and needs three dot-separated digit runs, so
				// "{date:3.4.5}" selects rows 3, 4 and 5 in components 0, 1 and 2; any other shape
				// throws.
				String selectedDate = str.substring(6, str.length() - 1);
				Pattern p = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
				Matcher matcher = p.matcher(selectedDate);
				if (!matcher.matches()) {
					throw new RuntimeException("Failed to identify: " + seq);
				}
				bridge.selectComponentRow(null, selector, 0, Integer.parseInt(matcher.group(1)));
				bridge.selectComponentRow(null, selector, 1, Integer.parseInt(matcher.group(2)));
				bridge.selectComponentRow(null, selector, 2, Integer.parseInt(matcher.group(3)));
			} else if (str.startsWith("{select:") && str.endsWith("}")) {
				// Each dot-separated part sets the row of the component at its position, and parts
				// that are not non-negative integers are skipped. So "{select:2.x.7}" sets
				// component 0 to row 2, sets component 2 to row 7 and leaves component 1 alone.
				String[] selects = str.substring(8, str.length() - 1).split("\\.");
				for (int i=0 ; i<selects.length ; i++) {
					String s = selects[i];
					int num = -1;
					try { num = Integer.parseInt(s); } catch (Exception e) {}
					if (num >= 0) {
						bridge.selectComponentRow(null, selector, i, num);
					}
				}
			} else {
				// Plain text goes to the element position the bridge resolves from selector and
				// index at the moment of typing.
				int elIndex = bridge.resolveIndex(selector, index);
				bridge.sendText(selector, elIndex, (CharSequence) str);
			}
		}
	}

	@Override
	public void submit() {

	}
	
	@Override
	public WebElement findElement(By by) {
		
		return null;
	}
	@Override
	public List<WebElement> findElements(By by) {
		return null;
	}
	@Override
	public String getAttribute(String name) {
		// "location" and "size" are checked before the null test on element and may reach the
		// device; "enabled" is answered from element when set, otherwise by the bridge.
		if (name.equals("location")) {
			Point pt = getLocation();
			return pt.toString();
		}
		else if(name.equals("size")) {
			Dimension d = getSize();
			return d.toString();
		} 
		else if (name.equals("enabled") && element != null){
			return String.valueOf(element.isEnabled == 1); 
		} else if ("all".equals(name)) {
			if (element != null) {
				if (element.text != null) {
					return element.text;
				} else if (element.accessibilityLabel != null) {
					return element.accessibilityLabel;
				} else if (element.accessibilityIdentifier != null) {
					return element.accessibilityIdentifier;
				} else if (element.tag != null) {
					return "" + element.tag;
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else if (element != null) {
			try {
				// Any other name is read reflectively as a public field of UIElement; an unknown
				// name prints the stack trace and yields null without asking the device.
				Object val = UIElement.class.getField(name).get(element);
				if (val == null) {
					return null;
				} else {
					return val.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		// Reached only when no snapshot is set ("all" has already returned null in that case); the
		// bridge resolves the position and reads the attribute.
		int elIndex = bridge.resolveIndex(selector, index);
		return bridge.getAttribute(selector, elIndex, name);
	}

	public void scrollToEdge(boolean pToTop) {
		// A null selector falls back to the "tableView" selector; either way the element at
		// actualIndex receives scrollToTop or scrollToBottom.
		if (this.selector == null) {
			if (pToTop) {
				bridge.runCommand("tableView", this.actualIndex, "scrollToTop");
			} else {
				bridge.runCommand("tableView", this.actualIndex, "scrollToBottom");
			}
		} else {
			if (pToTop) {
				bridge.runCommand(this.selector, this.actualIndex, "scrollToTop");
			} else {
				bridge.runCommand(this.selector, this.actualIndex, "scrollToBottom");
			}
		}
	}
	
	public String evaluateJs(String js) {
		js = escapePercent(js);
		// The script goes to "webView" unless the selector names WKWebView or WKContentView, in
		// which case a fixed WKWebView selector with timeout:1 is used.
		if (this.selector == null || this.selector.isEmpty() || (!this.selector.contains("WKWebView") && !this.selector.contains("WKContentView"))) {
			return bridge.runCommand("webView", this.actualIndex, "evalJS:'" + js + "'");
		} else {
			return bridge.runCommand("view:'WKWebView' timeout:1", this.actualIndex, "evalJS:'" + js + "'");
		}
	}
	
	public void scrollAllTo(String key, String value) {
		value = escapePercent(value);
		if (selector == null) {
			// With key "text" and value "Done" this sends "view all text:'Done'" with command
			// scrollTo when no selector is set; otherwise it appends "all text:'Done' scrollTo" to
			// the element's own selector.
			bridge.runCommand("view all " + key + ":'" + value + "'", this.actualIndex, "scrollTo");
		} else {
			bridge.runCommand(this.selector, this.actualIndex, "all " + key +  ":'" + value + "' scrollTo");
		}
	}

	
	
	@Override
	public String getCssValue(String propertyName) {
		
		return null;
	}
	static long lastCallTime  = 0;
	@Override
	public Point getLocation() {
		if (bounds == null) {
			if (element != null) {
				// Snapshot frames are scaled by rate and truncated toward zero, e.g. origin x 10.6
				// at rate 2.0 gives 21.
				int x = (int)(element.accessibilityFrame.origin.x * rate);
				int y = (int)(element.accessibilityFrame.origin.y * rate);
				int w = (int)(element.accessibilityFrame.size.width * rate);
				int h = (int)(element.accessibilityFrame.size.height * rate);
				bounds = new Rectangle(x, y, w, h);
			} else if (dump != null) {
				// Dump bounds are used as they are in portrait; in landscape they are replaced by
				// a device query, which also updates actualIndex and rotates the frame when it is
				// reported focused.
				bounds = dump.getVisibleBounds();
				if (landscape) {
					ElementFrame eleframe = bridge.getElementFrame(this.selector ,this.rate, index);
					bounds = eleframe.rec;
					this.actualIndex = eleframe.zIndex;
					if (eleframe.focused) {
						this.rotateBounds();
					}
				}
			} else {
				try {
					// keeps at least 500 ms since lastCallTime before querying the device
					long passed = System.currentTimeMillis() -lastCallTime;
					long delta = 500 - passed;
					if(delta > 0 ){
						Thread.sleep(delta);
						Log4jConfig.getLogger(this.getClass()).debug("Add delay " + delta);
					}
					// The device query yields the frame, the zIndex that becomes actualIndex, and
					// the focused flag that triggers rotation.
					ElementFrame eleframe = bridge.getElementFrame(this.selector, this.rate, index);
					bounds = eleframe.rec;
					this.actualIndex = eleframe.zIndex;
					if (eleframe.focused) {
						this.rotateBounds();
					}
				} catch (Exception e) {
					// ElementNotFoundException passes through unchanged; every other failure,
					// including an interrupted sleep, is wrapped in RuntimeException.
					if (e instanceof ElementNotFoundException) {
						throw (ElementNotFoundException)e;
					} else {
						throw new RuntimeException(e);
					}
				}
			}
		}
		return new Point(bounds.x, bounds.y);
	}
	
	
	public void updateActualIndex() {
		String newSelector;
		if (bridge == null) {
			Log.warn("Failed to update actual index");
		} else {
			// The WKContentView-to-WKWebView rewrite runs unless the stored property is exactly
			// "false", so "view:'WKContentView'" becomes "view:'WKWebView'"; the rewritten
			// selector is used only for this query and is not stored.
			if ("false".equals(AppConfiguration.getInstance2().getStoredProperty(REPLACE_TARGET_VIEW_KEY)) ||
				!this.selector.contains("'WKContentView'")) {
				newSelector = this.selector;
			} else {
				newSelector = this.selector.replace("view:'WKContentView", "view:'WKWebView");
			}
			ElementFrame eleframe = bridge.getElementFrame(newSelector ,this.rate, index);
			_log.trace("updateActualIndex for element - index before: " + this.actualIndex + ", after:" + eleframe.zIndex + 
					", rec before: " + this.bounds + ", location after : " + eleframe.rec);
			// Only actualIndex changes and cached bounds stay as they were, so call clearLocation
			// first if the frame must be refreshed too.
			this.actualIndex = eleframe.zIndex;
		}
	}
	
	// swaps the bounds into rotated screen coordinates
	private void rotateBounds() {
		if (bounds == null) {
			return;
		}
		int oldx = bounds.x;
		int oldy = bounds.y;
		int oldw = bounds.width;
		int oldh = bounds.height;
		bounds.x = oldy;
		// Example: with screen height 1000, bounds (100, 200, 50 by 30) become (200, 850, 30 by
		// 50), since y = 1000 - 100 - 50.
		bounds.y = this.screenBounds.height - oldx - oldw;
		bounds.width = oldh;
		bounds.height = oldw;
	}
	
	public void clearLocation() {
		// Dropping the dump as well means the next getLocation queries the device unless a
		// snapshot element is set.
		this.bounds = null;
		this.dump = null;
	}
	
	@Override
	public Dimension getSize() {
		if (bounds == null) {
			// Fills bounds through getLocation first, so the same sources, device query and
			// exceptions apply here.
			getLocation();
		}
		return new Dimension(bounds.width , bounds.height);
	}
	@Override
	public String getTagName() {
		return null;
	}
	@Override
	public String getText() {
		// Without a snapshot the text is fetched from the device through getAttribute("text").
		return element == null ? this.getAttribute("text") : element.text;
	}

	
	@Override
	public boolean isDisplayed() {
		
		// A snapshot is displayed unless UIElement.isHidden says it is hidden.
		return element == null ? true : !UIElement.isHidden(element);
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}
	
	public UIElement getElement() {
		return element;
	}

	public void setElement(UIElement element) {
		this.element = element;
	}

	public String runPickerAction(String by, String value) {
		return buildPickerCommand(by, value, bridge, this.actualIndex, selector);
	}
	
	public static String buildPickerCommand(String by, String value, UiScriptLocator bridge, int index, String selector) {
		String cmd = "datePicker";
		// A bridge reporting a version below 260 gets "pickerView" instead of "datePicker" for the
		// date, time and datetime actions; the index and text actions always target "pickerView".
		if (bridge.getVersion() < 260) {
			cmd = "pickerView";
		}
		if ("index".equalsIgnoreCase(by)) {
			// A comma splits row and component, so "3,1" sends selectRow:3 inComponent:1 and "3"
			// sends selectRow:3 inComponent:0; any parts after the second are ignored.
			if (value.split(",").length > 1) {
				String[] values = value.split(",");
				return bridge.runCommand("pickerView" , index, "selectRow:" + values[0] + " inComponent:" + values[1]);
			} else {
				return bridge.runCommand("pickerView" , index, "selectRow:" + value + " inComponent:0");
			}
		} else if ("date".equalsIgnoreCase(by)) {
			// Slashes become dots, so "1/2/3" is sent as selectDate:'1.2.3'.
			value = value.replace('/', '.');
			return bridge.runCommand(cmd , index, "selectDate:'" + value + "'");
		} else if ("time".equalsIgnoreCase(by)) {
			return bridge.runCommand(cmd , index, "selectTime:'" + value + "'");
		} else if ("datetime".equalsIgnoreCase(by)) {
			value = value.replace('/', '.');
			return bridge.runCommand(cmd , index, "selectDateTime:'" + value + "'");
		} else if ("slide".equalsIgnoreCase(by)) {
			// A view:'UISlider' selector becomes "slider"; otherwise every "view" in the selector
			// is replaced by "slider".
			if (selector.contains("view:'UISlider'")) {
				return bridge.runCommand(selector.replace("view:'UISlider'", "slider") , index, "setValue:'" + value + "'");
			} else {
				return bridge.runCommand(selector.replace("view", "slider") , index, "setValue:'" + value + "'");
			}
		} else if ("on".equalsIgnoreCase(by)) {
			return bridge.runCommand(selector, index, "true".equalsIgnoreCase(value) ? "setOn" : "setOff");
		} else if ("text".equalsIgnoreCase(by)) {
			if (value.split(",").length > 1) {
				String[] values = value.split(",");
				return bridge.runCommand("pickerView" , index, "selectRowByText:'" + values[0] + "' inComponent:" + values[1]);
			} else {
				return bridge.runCommand("pickerView" , index, "selectRowByText:'" + value + "' inComponent:0");
			}
		} else {
			// Any other action is sent as by:'value' on the element's own selector.
			return bridge.runCommand(selector, index, by + ":'" + value + "'");
		}
	}
	
	public boolean isLandscape() {
		return landscape;
	}
	public String getProperty(String name) {
		return readPropertyValue(name, bridge, this.actualIndex, selector);
	}
	public static String readPropertyValue(String name, UiScriptLocator bridge, int index, String selector) {
		if ("on".equalsIgnoreCase(name)) {
			// Only the replies "1" and "0" are mapped; any other reply becomes the message of the
			// thrown RuntimeException.
			String onValue = bridge.runCommand(selector, index, "isOn");
			if ("1".equals(onValue)) {
				return "true";
			} else if ("0".equals(onValue)) {
				return "false";
			} else {
				throw new RuntimeException(onValue);
			}
		} else if ("slide".equalsIgnoreCase(name)) {
			String ret = null;
			try {
				// A failing getValue is ignored, and a null or empty reply falls back to the value
				// command. One pair of surrounding double quotes is then stripped, so "\"0.5\""
				// gives 0.5 and a lone quote gives an empty string.
				ret = bridge.runCommand(selector, index, "getValue");
			} catch (Exception e) {}
			if (ret == null || ret.isEmpty()) {
				ret = bridge.runCommand(selector, index, "value");
			}
			if (ret != null && ret.startsWith("\"") && ret.endsWith("\"")) {
				int len = ret.length();
				ret = len > 2 ? ret.substring(1, len-1) : "";
			}
			return ret;
		} else if ("enabled".equalsIgnoreCase(name)) {
			// Falls back to the enabled command on an empty reply; only "1" counts as true, so a
			// null reply gives "false".
			String ret = bridge.runCommand(selector, index, "isEnabled");
			if (ret == null || ret.isEmpty()) {
				ret = bridge.runCommand(selector, index, "enabled");
			}
			return String.valueOf("1".equalsIgnoreCase(ret));
		} else if (name.toLowerCase().startsWith("script:")) {
			// The rest of the name after the 7-character prefix is sent as the selector with an
			// empty command, so the element's own selector is not used.
			return bridge.runCommand(name.substring(7), index, "");
		} else if ("date".equalsIgnoreCase(name) && (bridge.versionCode >= 488)) {
			return bridge.runCommand(selector, index, "dateString");
		} else if ("reflect:".equalsIgnoreCase(name) || "reflect".equalsIgnoreCase(name)) {
			return bridge.runCommand(selector, index, "reflect");
		} else {
			return bridge.runCommand(selector, index, name);
		}
	}
	
	// doubles '%' characters found after the first position
	private static String escapePercent(String value) {
		// Every '%' is doubled only when the first one lies past index 0, so "50%" becomes "50%%",
		// while a string starting with '%' comes back unchanged; null passes through.
		if (value != null && value.indexOf('%') > 0) {
			value = value.replaceAll("\\%", "%%");
		}
		return value;
	}


	public UiNode getDump() {
		return dump;
	}


	public int getComponentCount() {
		String ret = bridge.runCommand(selector, this.actualIndex , "getNumOfComponents");
		int componentCount = -1;
		if (ret != null && !ret.isEmpty()) {
			try {
				// Quotes are removed and the text after the first colon is parsed, so "a: 3" gives
				// 3; a null or empty reply, a reply without a colon, or a non-number leaves -1.
				String sCount = ret.replace("\"", "").split(":")[1].trim();
				componentCount = Integer.parseInt(sCount);
			} catch (Exception e) {}
		}
		return componentCount;
	}


	public String[] getComponentValues(int componentIndex) {
		String ret = bridge.runCommand(selector, this.actualIndex , "getListdOfValues:" +componentIndex);
		if (ret != null && !ret.isEmpty()) {
			// Values are separated by ";;;" in the reply; a null or empty reply yields null rather
			// than an empty array.
			return ret.split(";;;");
		} else {
			return null;
		}
	}


	public Object getSelectedValue(boolean indexIntesedOf, int componentIndex) {
		String ret = bridge.runCommand(selector, this.actualIndex , "getSelectedValueInComponents:" + componentIndex);
		// The reply is read as two ';'-separated parts, each taken after its first ':', so "a: 2;
		// b: Foo" gives 2 or "Foo"; a reply without that shape throws.
		Integer selectedIndex = Integer.parseInt(ret.split(";")[0].split(":")[1].trim());
		String selectedValue = ret.split(";")[1].split(":")[1].trim();
		return indexIntesedOf ? selectedIndex: selectedValue;
	}
	
	public boolean isReady() {
		String ret = bridge.runCommand(selector, this.actualIndex , "needsDisplay");
		// Ready only when the needsDisplay reply is exactly "0".
		return ret.equals("0");
	}
	
}
