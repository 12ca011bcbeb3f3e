/*
 * Holds a Windows Phone UI element taken from a screen dump behind the Selenium WebElement
 * interface: its bounds, identifiers, text and selection-index data. Actions become
 * WPDeviceManager requests for the element's device. The reply message goes through checkMessage:
 * processOutputMessage only logs errors, while the setValue family throws a RuntimeException.
 * Scrolling depends on the element type: web views run a JavaScript scroll, Pivot and Panorama
 * step the selected index while skipping usedIndexes, and scroll viewers scroll by a pixel offset.
 * Several WebElement queries return fixed null or false values.
 */
package com.torlelin.image.agent.wp.element;

import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.image.agent.wp.WPConstants;
import com.torlelin.image.agent.wp.WPDevice;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.imagestudio.commands.Direction;
import com.torlelin.logging.Log4jConfig;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebElement;

public class WPElement implements WebElement {

	private Logger log = Log4jConfig.getLogger(WPElement.class);
	
	private static final String OFFSET_TOKEN = "_OFFSET_";
	
	private static final String WEB_VIEW_WIDTH_TOKEN = "_WEB_VIEW_WIDTH_";

	/**
	 * Converts device pixels to CSS pixels: with an element width of 480 and window.innerWidth of
	 * 320, the ratio is 1.5, so an offset of 300 scrolls by 200.
	 */
	private static final String DEVICE_PIXEL_RATIO_SCRIPT = "var devicePixelRatio =  (" + WEB_VIEW_WIDTH_TOKEN + "  /  window.innerWidth);" ;
	
	private static final String SCROLL_VERTICAL_SCRIPT = DEVICE_PIXEL_RATIO_SCRIPT + "window.scrollTo(window.pageXOffset, window.pageYOffset + (" + OFFSET_TOKEN + "/devicePixelRatio));";
	
	private static final String SCROLL_HORIZONTAL_SCRIPT = DEVICE_PIXEL_RATIO_SCRIPT + "window.scrollTo(window.pageXOffset + (" + OFFSET_TOKEN + "/devicePixelRatio), window.pageYOffset);";

	private int x;
	private int y;
	private int height;
	private int width;
	private String automationId;
	private String name;
	private String content;
	private String text;
	private String parentId;
	/**
	 * Maps a name to an index; indexOfName reads it with 0 as the default.
	 */
	private HashMap<String, Integer> indexByName = new HashMap<>();
	private String type;
	private int index;
	private int indexCount;
	private String selectedIndexText;
	/**
	 * Indexes that nextSelectedIndex and previousSelectedIndex skip over when stepping a Pivot or
	 * Panorama.
	 */
	private HashSet<Integer> usedIndexes = new HashSet<>();

	private WPDevice device;
	/**
	 * Added to the tap point in click; set through getAttribute("set.click.offset:x,y") and kept
	 * for later clicks.
	 */
	private int clickOffsetX = 0;
	private int clickOffsetY = 0;
	private String screenId;
	private String windowId;
	private String packageName;
	private String rawBounds; // screen rectangle of the dump node: x; y; width; height
	
	public String getRawBounds() {
		return rawBounds;
	}

	public void setRawBounds(String rawBounds) {
		this.rawBounds = rawBounds;
	}

	public WPDevice getDevice() {
		return device;
	}

	public void setDevice(WPDevice device) {
		this.device = device;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getAutomationId() {
		return automationId;
	}

	public void setAutomationId(String automationId) {
		this.automationId = automationId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String getText() {
		// When WPConstants.isClickable(type) holds, an empty or null text falls back to content.
		if (WPConstants.isClickable(type)) {
			if (text == null || text.isEmpty()) {
				return content;
			} 
		}
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public HashMap<String, Integer> getIndexByName() {
		return indexByName;
	}

	public void setIndexByName(HashMap<String, Integer> indexByName) {
		this.indexByName = indexByName;
	}


	/**
	 * Unknown names yield 0, so a stored index of 0 cannot be told apart from a missing name.
	 */
	public Integer indexOfName(String name) {
		Integer index = Integer.valueOf(0);
		index = indexByName.get(name);
		if (index != null) {
			return index;
		} else {
			return 0;
		}
	}
	
	public String getScreenId() {
		return screenId;
	}

	public void setScreenId(String screenId) {
		this.screenId = screenId;
	}

	public String getWindowId() {
		return windowId;
	}

	public void setWindowId(String windowId) {
		this.windowId = windowId;
	}
	
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public HashSet<Integer> getUsedIndexes() {
		return usedIndexes;
	}

	public void setUsedIndexes(HashSet<Integer> usedIndexes) {
		this.usedIndexes = usedIndexes;
	}

	public String getElementText() {
		// TextBox and PasswordBox return their text as is, Button returns its content,
		// others return their text or an empty string if the text is null.
		if ("TextBox".equals(getType()) || "PasswordBox".equals(getType())) {
			return text;
		} else if ("Button".equals(getType())) {
			return content;
		} else {
			if (text == null) {
				// Stores the empty string in the field, so getText returns "" afterwards as well.
				text = "";
			}
			return text;
		}
	}

	@Override
	public void clear() {
		// Clearing sends an empty string to setValue rather than sending a separate clear
		// command.
		sendKeys("");
	}

	@Override
	public void click() {
		WPDeviceManager manager = WPDeviceManager.getInstance();
		WPDevice device = getDevice();
		// prepareClick runs before the tap point is computed from the stored bounds.
		device.prepareClick(this);
		WPGeneralMsg msg = null;
    	// Taps the centre plus any offset, using integer division: x=100 and width=51 with offset
    	// 0 gives 125.
    	int x = getX() + (getWidth() / 2) + clickOffsetX;
    	int y = getY() + (getHeight() / 2) + clickOffsetY;
		Point point = new Point(x, y);
		msg = manager.tapPoint(getDevice(), point);
		processOutputMessage(msg);
	}

	public void refresh() {
		WPGeneralMsg msg = null;
		WPDeviceManager manager = WPDeviceManager.getInstance();
		msg = manager.refreshElement(getDevice(), this);
		processOutputMessage(msg);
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
		try {
			String originalName = name;
			String offsetAttribute = "set.click.offset:";
			String expectedValue = null;
			String actualValue = null;
			// Used as a channel to set click offsets rather than to read an attribute, and it
			// always returns null. For example, "set.click.offset:10,-5" sets the offsets to 10
			// and -5. With "set.click.offset:10", X is set before the missing second value throws,
			// so Y keeps its old value and the error is logged.
			if (originalName != null && originalName.startsWith(offsetAttribute)) {
				String value = originalName.substring(offsetAttribute.length());
				String[] ox_oy = value.split(",");
				clickOffsetX = Integer.parseInt(ox_oy[0]);
				clickOffsetY = Integer.parseInt(ox_oy[1]);
			}
		} catch (Exception e) {
			log.error("Cannot set click offset", e);
		}		
		return null;
	}

	@Override
	public String getCssValue(String propertyName) {
		return null;
	}

	@Override
	public org.openqa.selenium.Point getLocation() {
		return new org.openqa.selenium.Point(x, y);
	}

	@Override
	public Dimension getSize() {
		return new Dimension(width, height);
	}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public boolean isDisplayed() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		WPGeneralMsg msg = null;
		WPDeviceManager manager = WPDeviceManager.getInstance();
		// Only the first argument is sent, and it must be a String because of the cast.
		msg = manager.setValue(getDevice(), this, (String) keysToSend[0]);
		processOutputMessage(msg);
	}

	public void appendKeys(CharSequence... keysToAppend) {
		WPGeneralMsg msg = null;
		WPDeviceManager manager = WPDeviceManager.getInstance();
		msg = manager.appendValue(getDevice(), this, (String) keysToAppend[0]);
		processOutputMessage(msg);
	}
	
	public void setValue(String value) {
		WPGeneralMsg msg = null;
		WPDeviceManager manager = WPDeviceManager.getInstance();
		msg = manager.setValue(getDevice(), this, value);
		// Unlike sendKeys, a failed setValue throws with the status description.
		checkMessage(msg, true);
	}
	
	public void setValueWithOption(String value, String option) {
		WPGeneralMsg msg = null;
		WPDeviceManager manager = WPDeviceManager.getInstance();
		msg = manager.setValueWithOption(getDevice(), this, value, option);
		checkMessage(msg, true);
	}

	public void setValueByKey(String key) {
		WPGeneralMsg msg = null;
		WPDeviceManager manager = WPDeviceManager.getInstance();
		msg = manager.setValueByKey(getDevice(), this, key);
		checkMessage(msg, true);		
	}

	public String getValue() {
		WPGeneralMsg msg = null;
		WPDeviceManager manager = WPDeviceManager.getInstance();
		msg = manager.getValue(getDevice(), this);
		processOutputMessage(msg);
		String value = null;
		// An error reply yields null instead of the message's value.
		if (!msg.isError()) {
			value = msg.getValue();
		}
		return value;
	}
	
	public String getPropertyValue(String propertyName) {
		WPGeneralMsg msg = null;
		WPDeviceManager manager = WPDeviceManager.getInstance();
		msg = manager.getPropertyValue(getDevice(), this, propertyName);
		processOutputMessage(msg);
		String value = null;
		if (!msg.isError()) {
			value = msg.getValue();
		}
		return value;
	}
	
	private void selectAdjacentItem(Direction direction) {
		String adjacentItemIndex = null;
		// Left steps to the next index and Right to the previous one.
		if (direction == Direction.Left) { 
			adjacentItemIndex = nextSelectedIndex();
		} else if (direction == Direction.Right) {
			adjacentItemIndex = previousSelectedIndex();
		} else {
			// Unknown direction, no action taken.
			return;
		}
		int indexValue = 0;
		// Non-numeric text is logged and leaves indexValue at 0; only a null index text skips the
		// request.
		try {
			indexValue = Integer.parseInt(adjacentItemIndex);
		} catch (NumberFormatException nfe) {
			log.error("Selected index of element is not numeric", nfe);
		}
		if (adjacentItemIndex != null) {
			WPGeneralMsg msg = null;
			WPDeviceManager manager = WPDeviceManager.getInstance();
			msg = manager.selectIndex(getDevice(), this, indexValue);
			processOutputMessage(msg);
		}
	}
	
	public void scrollBy(Direction direction, int offset) {
		
		// The sign is inverted before the web and viewport scrolls; Pivot and Panorama ignore the
		// offset, and other types do nothing.
		offset = offset * -1;
		
		if ("WebBrowser".equals(getType()) || "WebView".equals(getType())) {
			scrollWebViewBy(direction, offset);
		} else if ("Pivot".equals(getType()) || "Panorama".equals(getType())) {
			selectAdjacentItem(direction);
		} else if ("ScrollViewer".equals(getType()) || "ViewportControl".equals(getType())) {
			scrollViewportBy(direction, offset);
		}
	}

	public void scrollWebViewBy(Direction direction, int offset) {
		String script;
		if (direction == Direction.Up || direction == Direction.Down) {
			script = SCROLL_VERTICAL_SCRIPT;
		} else {
			script = SCROLL_HORIZONTAL_SCRIPT;
		}
		// The tokens hold only letters and underscores, so replaceAll treats them as literal text;
		// the element width stands in for the ratio numerator.
		script = script.replaceAll(WEB_VIEW_WIDTH_TOKEN, String.valueOf(width));
		script = script.replaceAll(OFFSET_TOKEN, String.valueOf(offset));
		WPDeviceManager manager = WPDeviceManager.getInstance();
		manager.executeJavaScript(getDevice(), this, script);
	}
	
	public void scrollViewportBy(Direction direction, int offset) {
		int deltaX = 0;
		int deltaY = 0;
		// Any other direction leaves both deltas at 0.
		if (direction == Direction.Up || direction == Direction.Down) {
			deltaY = offset;
		} else if (direction == Direction.Left || direction == Direction.Right) {
			deltaX = offset;
		}
		WPDeviceManager manager = WPDeviceManager.getInstance();
		manager.scrollByOffset(getDevice(), this, deltaX, deltaY);
	}
	
	private String previousSelectedIndex() {
		try {
			// Steps down with wraparound and skips used indexes. With indexCount 3, selection "0"
			// and used {2}, -1 wraps to 2, which is used, then 1 is free, so the result is "1". If
			// every index is used, triesLeft goes below 0 and the old text is returned. A null or
			// non-numeric selection is returned as it is.
			if (indexCount < 1) {
				return selectedIndexText;
			}
			int triesLeft = indexCount;
			int newIndex = Integer.parseInt(selectedIndexText);
			do {
				--newIndex; // previous
				if (newIndex < 0) {
					newIndex = indexCount - 1; // Wraparound
				}
			} while (usedIndexes.contains(newIndex) && triesLeft-- >= 0);
			if (triesLeft < 0) {
				return selectedIndexText;
			}
			return String.valueOf(newIndex);
		} catch (NumberFormatException e) {
			// not a number, exiting with value as is
			return selectedIndexText;
		}		
	}
	
	private String nextSelectedIndex() {
		try {
			if (indexCount < 1) {
				return selectedIndexText;
			}
			// Find the next index that is currently not in use.
			int triesLeft = indexCount;
			// With indexCount 4, selection "3" and used {0}, 4 wraps to 0, which is used, so the
			// result is "1".
			int newIndex = Integer.parseInt(selectedIndexText);
			do {
				++newIndex; // next
				if (newIndex >= indexCount) {
					newIndex = 0; // Wraparound
				}
			} while (usedIndexes.contains(newIndex) && triesLeft-- >= 0);
			if (triesLeft < 0) {
				return selectedIndexText;
			}
			return String.valueOf(newIndex);
		} catch (NumberFormatException e) {
			// not a number, exiting with value as is
			return selectedIndexText;
		}
	}

	@Override
	public void submit() {
	}

	public int getIndexCount() {
		return indexCount;
	}

	public void setIndexCount(int indexCount) {
		this.indexCount = indexCount;
	}

	public String getSelectedIndexText() {
		return selectedIndexText;
	}

	public void setSelectedIndexText(String selectedIndexText) {
		this.selectedIndexText = selectedIndexText;
	}

	private void processOutputMessage(WPGeneralMsg msg) {
		checkMessage(msg, false);
	}
	
	private void checkMessage(WPGeneralMsg msg, boolean throwException) {
		// Logs every error reply; it throws only when asked to, and a null message would fail
		// here.
		if (msg.isError()) {
			log.error(msg);
			if (throwException) {
				throw new RuntimeException(msg.getStatusDescription());
			}
		}
	}
	
    /**
     * Scales the stored bounds and truncates them to int before the hit test. With x=100, y=200,
     * width 50, height 40 and scale 0.5, the rectangle is (50, 100, 25, 20), so point (60, 110) is
     * inside. Rectangle.contains includes the left and top edges and excludes the right and bottom
     * ones.
     */
    public boolean containsPoint(int x, int y, double scale) {
    	
    	int scaledX = (int)(this.x * scale);
    	int scaledY = (int)(this.y * scale);
    	int scaledWidth = (int)(this.width * scale);
    	int scaledHeight = (int)(this.height * scale);
    	
    	Rectangle actualRect = new Rectangle(scaledX, scaledY, scaledWidth, scaledHeight);
    	return actualRect.contains(x, y);
    }
    
}
