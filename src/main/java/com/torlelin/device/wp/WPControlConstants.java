/*
 * Collects three kinds of constant: JSON endpoint paths for device commands, control type names in
 * full and short forms, and orientation and gesture values. A static block loads a set of known
 * short type names and a map from full names to short names. The is* and has* predicates test a
 * short name against fixed lists with equals. Callers with a full type name must convert it with
 * toShortTypeName first: a full name, null or any other string gives false.
 */
package com.torlelin.device.wp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class WPControlConstants {

	// WINDOWS PHONE

	public static final String SET_VALUE_PATH = "/json/setValue";

	/**
	 * Paths are handed to the device connection together with a JSON body, as WPDeviceUnlocker
	 * does with UNLOCK_PATH and "{}".
	 */
	public static final String GET_VALUE_PATH = "/json/getValue";
	
	public static final String SET_PROPERTY_VALUE_PATH = "/json/setPropertyValue";

	public static final String GET_PROPERTY_VALUE_PATH = "/json/getPropertyValue";

	public static final String APPEND_VALUE_PATH = "/json/appendValue";

	public static final String PUSH_BUTTON_PATH = "/json/pushButton";

	public static final String CLICK_PATH = "/json/click";

	public static final String SELECT_INDEX_PATH = "/json/selectIndex";

	public static final String GO_BACK_PATH = "/json/goBack";

	public static final String SET_SLIDER_PATH = "/json/setSlider";

	public static final String SCROLL_TO_LIST_ITEM_PATH = "/json/scrollToListItem";

	public static final String GET_LIST_ITEM_COUNT_PATH = "/json/getListItemCount";

	public static final String GET_ORIENTATION_PATH = "/json/getOrientation";
	
	public static final String LOCK_ORIENTATION_PATH = "/json/lockOrientation";

	public static final String JAVA_SCRIPT_PATH = "/json/javaScript";

	public static final String APPLICATION_ID_PATH = "/json/applicationId";
	
	public static final String CLOSE_APP_PATH = "/json/closeApp";

	public static final String APP_BAR_PATH = "/json/appBar";

	public static final String MESSAGE_BOX_PATH = "/json/messageBox";

	public static final String INVOKE_EVENT_PATH = "/json/invokeEvent";

	public static final String GET_DEVICE_INFO_PATH = "/json/getDeviceInfo";

	public static final String HYBRID_CLEAR_CACHE_PATH = "/json/hybridClearCache";

	public static final String INSTRUMENT_VERSION_PATH = "/json/instrumentVersion";

	public static final String SCROLL_PATH = "/json/scroll";
	
	public static final String APPLICATION_MEMORY_USAGE_PATH = "/json/applicationMemoryUsage";
	
	public static final String GET_METHODS_PATH = "/json/getMethods";
	
	public static final String CALL_METHOD_PATH = "/json/callMethod";
	
	public static final String BATTERY_STATUS_PATH = "/json/batteryStatus";
	
	// performance
	public static final String CPU_USAGE_BEGIN_PATH = "/json/cpuUsageBegin";
	
	public static final String CPU_USAGE_END_PATH = "/json/cpuUsageEnd";
	
	public static final String CPU_USAGE_GET_DATA_PATH = "/json/cpuUsageGetData";
	
	/**
	 * Gesture, button and keyboard paths put a dot between group and action, unlike the camel-case
	 * paths above; the strings are sent exactly as written.
	 */
	public static final String GESTURE_TAP_PATH = "/json/gesture.tap";	
	
	public static final String GESTURE_PRESS_AND_HOLD_PATH = "/json/gesture.pressandhold";	
	
	public static final String GESTURE_SLIDE_PATH = "/json/gesture.slide";	
	
	public static final String GESTURE_FLICK_PATH = "/json/gesture.flick";	
	
	public static final String BUTTONS_BACK_PATH = "/json/buttons.back";	
	
	public static final String BUTTONS_START_PATH = "/json/buttons.start";	
	
	public static final String UNLOCK_PATH = "/json/unlock";	
	
	public static final String KEYBOARD_STRING_PATH = "/json/keyboard.string";	

	/**
	 * These two are plain values, not paths.
	 */
	public static final String TAP_GESTURE = "Tap";
	
	public static final String HOLD_GESTURE = "Hold";
	
	// Types
	public static final String WP_BUTTON_TYPE = "System.Windows.Controls.Button";
	
	/**
	 * Full type names are matched exactly and with case; each full name that has a key in
	 * fullTypeNameAliases maps to the short constant of the same control.
	 */
	public static final String WP_HYPERLINK_BUTTON_TYPE = "System.Windows.Controls.HyperlinkButton";
	
	public static final String WP_TEXT_BOX_TYPE = "System.Windows.Controls.TextBox";
	
	public static final String WP_PASSWORD_BOX_TYPE = "System.Windows.Controls.PasswordBox";
	
	public static final String WP_TEXT_BLOCK_TYPE = "System.Windows.Controls.TextBlock";
	
	public static final String WP_IMAGE_TYPE = "System.Windows.Controls.Image";
	
	public static final String WP_LIST_PICKER_TYPE = "Microsoft.Phone.Controls.ListPicker";
	
	public static final String WP_LIST_PICKER_ITEM_TYPE = "Microsoft.Phone.Controls.ListPickerItem";
	
	public static final String WP_LIST_BOX_TYPE = "System.Windows.Controls.ListBox";
	
	public static final String WP_LIST_BOX_ITEM_TYPE = "System.Windows.Controls.ListBoxItem";
	
	/**
	 * LongListSelector has no alias entry, so toShortTypeName returns null for this full name,
	 * though isListControl accepts the short name.
	 */
	public static final String WP_LONG_LIST_SELECTOR_TYPE = "Microsoft.Phone.Controls.LongListSelector";
	
	public static final String WP_WEB_BROWSER_TYPE = "Microsoft.Phone.Controls.WebBrowser";
	
	public static final String WP_WEB_VIEW_TYPE = "Windows.UI.Xaml.Controls.WebView";
	
	public static final String WP_RADIO_BUTTON_TYPE = "System.Windows.Controls.RadioButton";	
	
	public static final String WP_CHECK_BOX_TYPE = "System.Windows.Controls.CheckBox";
	
	public static final String WP_TOGGLE_SWITCH_TYPE = "Microsoft.Phone.Controls.ToggleSwitch";	
	
	public static final String WP_SLIDER_TYPE = "System.Windows.Controls.Slider";
	
	public static final String WP_DATE_PICKER_TYPE = "Microsoft.Phone.Controls.DatePicker";	
	
	public static final String WP_TIME_PICKER_TYPE = "Microsoft.Phone.Controls.TimePicker";
	
	public static final String WP_PIVOT_TYPE = "Microsoft.Phone.Controls.Pivot";
	
	public static final String WP_PIVOT_ITEM_TYPE = "Microsoft.Phone.Controls.PivotItem";
	
	public static final String WP_PANORAMA_TYPE = "Microsoft.Phone.Controls.Panorama";
	
	public static final String WP_PANORAMA_ITEM_TYPE = "Microsoft.Phone.Controls.PanoramaItem";
	
	public static final String WP_SCROLL_CONTENT_PRESENTER_TYPE = "System.Windows.Controls.ScrollContentPresenter";
	
	public static final String WP_SCROLL_VIEWER_TYPE = "System.Windows.Controls.ScrollViewer";
	
	public static final String WP_VIEWPORT_CONTROL_TYPE = "System.Windows.Controls.Primitives.ViewportControl";
	
	public static final String WP_PHONE_APPLICATION_FRAME_TYPE = "Microsoft.Phone.Controls.PhoneApplicationFrame";
	

	/**
	 * Short names are the values every predicate below compares against.
	 */
	public static final String BUTTON = "Button";

	public static final String HYPERLINK_BUTTON = "HyperlinkButton";

	public static final String TEXT_BOX = "TextBox";
	
	public static final String PASSWORD_BOX = "PasswordBox";

	public static final String TEXT_BLOCK = "TextBlock";

	public static final String IMAGE = "Image";

	public static final String LIST_PICKER = "ListPicker";
	
	public static final String LIST_PICKER_ITEM = "ListPickerItem";

	public static final String LIST_BOX = "ListBox";
	
	public static final String LIST_BOX_ITEM = "ListBoxItem";
	
	public static final String LONG_LIST_SELECTOR = "LongListSelector";

	/**
	 * ContentPresenter has no full-name alias and is not in knownControlTypes; only isListEntry
	 * uses it.
	 */
	public static final String CONTENT_PRESENTER = "ContentPresenter";

	public static final String WEB_BROWSER = "WebBrowser";
	
	public static final String WEB_VIEW = "WebView";

	public static final String RADIO_BUTTON = "RadioButton";

	public static final String CHECK_BOX = "CheckBox";

	public static final String TOGGLE_SWITCH = "ToggleSwitch";

	public static final String SLIDER = "Slider";

	public static final String DATE_PICKER = "DatePicker";

	public static final String TIME_PICKER = "TimePicker";

	public static final String APP_BAR_ICON_BUTTON = "ApplicationBarIconButton";

	public static final String APP_BAR_MENU_ITEM = "ApplicationBarMenuItem";

	public static final String MESSAGE_BOX = "MessageBox";
	
	/**
	 * MessageBoxButton is tested by isInteractive and isTextOrButton but is not added to
	 * knownControlTypes.
	 */
	public static final String MESSAGE_BOX_BUTTON = "MessageBoxButton";
	
	/**
	 * POPUP and VIRTUAL_KEYBOARD carry a prefix and have no full-name alias; of the two, only
	 * POPUP is in knownControlTypes.
	 */
	public static final String POPUP = "et:Popup";
	
	public static final String PHONE_APPLICATION_FRAME = "PhoneApplicationFrame";
	
	public static final String VIRTUAL_KEYBOARD = "et:VirtualKeyboard";
	

	// scrolling - control
	
	public static final String VIEWPORT_CONTROL = "ViewportControl";
	
	public static final String SCROLL_VIEWER = "ScrollViewer";
	
	public static final String SCROLL_CONTENT_PRESENTER = "ScrollContentPresenter";
	

	/**
	 * Both the two plain values and the three directional values exist; nothing here maps one form
	 * to the other.
	 */
	public static final String PORTRAIT_ORIENTATION = "Portrait";

	public static final String LANDSCAPE_ORIENTATION = "Landscape";

	public static final String PORTRAIT_UP_ORIENTATION = "PortraitUp";

	public static final String LANDSCAPE_LEFT_ORIENTATION = "LandscapeLeft";

	public static final String LANDSCAPE_RIGHT_ORIENTATION = "LandscapeRight";
	
	public static final String PIVOT = "Pivot";	
	
	public static final String PIVOT_ITEM = "PivotItem";
	
	public static final String PANORAMA = "Panorama";	
	
	public static final String PANORAMA_ITEM = "PanoramaItem";
	
	//
	// Known short control types + full name -> short name mapping
	//
	
	private static Set<String> knownControlTypes = new HashSet<String>();
	
	/**
	 * Keys are full type names and values short names; a lookup needs an exact key match.
	 */
	private static HashMap<String, String> fullTypeNameAliases = new HashMap<String, String>();
	

	static {		
		// Runs once at class load and adds 29 distinct short names; MessageBoxButton,
		// ContentPresenter, LongListSelector, VirtualKeyboard and PhoneApplicationFrame are not
		// among them.
		knownControlTypes.add(TEXT_BLOCK);		
		knownControlTypes.add(TEXT_BOX);
		knownControlTypes.add(PASSWORD_BOX);
		knownControlTypes.add(BUTTON);
		knownControlTypes.add(HYPERLINK_BUTTON);
		knownControlTypes.add(APP_BAR_ICON_BUTTON);
		knownControlTypes.add(APP_BAR_MENU_ITEM);
		knownControlTypes.add(MESSAGE_BOX);
		knownControlTypes.add(POPUP);
		knownControlTypes.add(LIST_BOX);
		knownControlTypes.add(LIST_BOX_ITEM);
		knownControlTypes.add(RADIO_BUTTON);
		knownControlTypes.add(CHECK_BOX);
		knownControlTypes.add(SLIDER);
		knownControlTypes.add(DATE_PICKER);
		knownControlTypes.add(TIME_PICKER);
		knownControlTypes.add(IMAGE);
		knownControlTypes.add(WEB_BROWSER);
		knownControlTypes.add(WEB_VIEW);
		knownControlTypes.add(TOGGLE_SWITCH);
		knownControlTypes.add(LIST_PICKER);
		knownControlTypes.add(LIST_PICKER_ITEM);
		
		knownControlTypes.add(PIVOT);	
		knownControlTypes.add(PIVOT_ITEM);	
		knownControlTypes.add(PANORAMA);	
		knownControlTypes.add(PANORAMA_ITEM);	
		
		knownControlTypes.add(SCROLL_CONTENT_PRESENTER);
		knownControlTypes.add(SCROLL_VIEWER);
		knownControlTypes.add(VIEWPORT_CONTROL);
		
		// full names -> short name
		fullTypeNameAliases.put(WP_BUTTON_TYPE, BUTTON);
		// The map ends with 26 entries. PhoneApplicationFrame is one, so toShortTypeName can
		// return a name that is not in knownControlTypes.
		fullTypeNameAliases.put(WP_HYPERLINK_BUTTON_TYPE, HYPERLINK_BUTTON);
		fullTypeNameAliases.put(WP_TEXT_BOX_TYPE, TEXT_BOX);
		fullTypeNameAliases.put(WP_PASSWORD_BOX_TYPE, PASSWORD_BOX);
		fullTypeNameAliases.put(WP_TEXT_BLOCK_TYPE, TEXT_BLOCK);
		fullTypeNameAliases.put(WP_IMAGE_TYPE, IMAGE);
		fullTypeNameAliases.put(WP_LIST_PICKER_TYPE, LIST_PICKER);
		fullTypeNameAliases.put(WP_LIST_PICKER_ITEM_TYPE, LIST_PICKER_ITEM);
		fullTypeNameAliases.put(WP_LIST_BOX_TYPE, LIST_BOX);
		fullTypeNameAliases.put(WP_LIST_BOX_ITEM_TYPE, LIST_BOX_ITEM);
		fullTypeNameAliases.put(WP_WEB_BROWSER_TYPE, WEB_BROWSER);
		fullTypeNameAliases.put(WP_WEB_VIEW_TYPE, WEB_VIEW);
		fullTypeNameAliases.put(WP_RADIO_BUTTON_TYPE, RADIO_BUTTON);	
		fullTypeNameAliases.put(WP_CHECK_BOX_TYPE, CHECK_BOX);
		fullTypeNameAliases.put(WP_TOGGLE_SWITCH_TYPE, TOGGLE_SWITCH);	
		fullTypeNameAliases.put(WP_SLIDER_TYPE, SLIDER);
		fullTypeNameAliases.put(WP_DATE_PICKER_TYPE, DATE_PICKER);	
		fullTypeNameAliases.put(WP_TIME_PICKER_TYPE, TIME_PICKER);
		
		fullTypeNameAliases.put(WP_PIVOT_TYPE, PIVOT);
		fullTypeNameAliases.put(WP_PIVOT_ITEM_TYPE, PIVOT_ITEM);
		fullTypeNameAliases.put(WP_PANORAMA_TYPE, PANORAMA);
		fullTypeNameAliases.put(WP_PANORAMA_ITEM_TYPE, PANORAMA_ITEM);
		
		fullTypeNameAliases.put(WP_SCROLL_CONTENT_PRESENTER_TYPE, SCROLL_CONTENT_PRESENTER);

		fullTypeNameAliases.put(WP_SCROLL_VIEWER_TYPE, SCROLL_VIEWER);
		fullTypeNameAliases.put(WP_VIEWPORT_CONTROL_TYPE, VIEWPORT_CONTROL);		
		fullTypeNameAliases.put(WP_PHONE_APPLICATION_FRAME_TYPE, PHONE_APPLICATION_FRAME);
		
	}

	/**
	 * isInteractive("TextBox") is true, while isInteractive("System.Windows.Controls.TextBox") and
	 * isInteractive(null) are false, because the constant is the receiver of equals.
	 */
	public static boolean isInteractive(String type) {
		return TEXT_BOX.equals(type)
				|| PASSWORD_BOX.equals(type)
				|| BUTTON.equals(type)
				|| HYPERLINK_BUTTON.equals(type)
				|| LIST_PICKER.equals(type)
				|| LIST_BOX_ITEM.equals(type)
				|| RADIO_BUTTON.equals(type)
				|| CHECK_BOX.equals(type)
				|| TOGGLE_SWITCH.equals(type)
				|| MESSAGE_BOX_BUTTON.equals(type)
				|| APP_BAR_ICON_BUTTON.equals(type)
				|| WEB_BROWSER.equals(type)
				|| WEB_VIEW.equals(type)
				;
	}
	
	/**
	 * A ContentPresenter counts as a list entry, and a ListPickerItem does not.
	 */
	public static boolean isListEntry(String type) {
		return LIST_BOX_ITEM.equals(type)
				|| CONTENT_PRESENTER.equals(type)
				;
	}
	
	public static boolean isListControl(String type) {
		return LIST_BOX.equals(type)
				|| LONG_LIST_SELECTOR.equals(type)
				;
	}
	
	/**
	 * Narrower than hasEditableValue: every type here is also there, but ToggleSwitch, Slider,
	 * WebBrowser and WebView are only there.
	 */
	public static boolean isEditable(String type) {
		return TEXT_BOX.equals(type)
				|| PASSWORD_BOX.equals(type)
				|| DATE_PICKER.equals(type)
				|| TIME_PICKER.equals(type)
				;
	}
	
	/**
	 * Includes TextBlock, which isInteractive rejects, and leaves out ListPicker, ListBoxItem and
	 * the two web controls, which isInteractive accepts.
	 */
	public static boolean isTextOrButton(String type) {
		return TEXT_BLOCK.equals(type)
				|| TEXT_BOX.equals(type)
				|| PASSWORD_BOX.equals(type)
				|| BUTTON.equals(type)
				|| HYPERLINK_BUTTON.equals(type)
				|| RADIO_BUTTON.equals(type)
				|| CHECK_BOX.equals(type)
				|| TOGGLE_SWITCH.equals(type)
				|| MESSAGE_BOX_BUTTON.equals(type)
				|| APP_BAR_ICON_BUTTON.equals(type)
				;
	}
	
	/**
	 * Exactly the union of isPanoramaControl and isScrollableContent; ScrollContentPresenter is
	 * known but matches none of the three.
	 */
	public static boolean isScrollContainer(String type) {
		return PIVOT.equals(type)
				|| PANORAMA.equals(type)
				|| WEB_BROWSER.equals(type)
				|| WEB_VIEW.equals(type)
				|| SCROLL_VIEWER.equals(type)
				|| VIEWPORT_CONTROL.equals(type)
				;
		
	}
	
	public static boolean isScrollableContent(String type) {
		return WEB_BROWSER.equals(type)
				|| WEB_VIEW.equals(type)
				|| SCROLL_VIEWER.equals(type)
				|| VIEWPORT_CONTROL.equals(type)
				;
		
	}
	
	public static boolean isPanoramaControl(String type) {
		return PIVOT.equals(type)
				|| PANORAMA.equals(type)
				;
	}
	

	
	/**
	 * Returns the shared set itself, so a caller's add or remove changes it for every later
	 * caller.
	 */
	public static Set<String> getKnownControlTypes() {
		return knownControlTypes;
	}
	
	public static boolean hasEditableValue(String type) {
		return TEXT_BOX.equals(type)
				|| PASSWORD_BOX.equals(type)
				|| TOGGLE_SWITCH.equals(type)
				|| SLIDER.equals(type)
				|| DATE_PICKER.equals(type)
				|| TIME_PICKER.equals(type)
				|| WEB_BROWSER.equals(type)
				|| WEB_VIEW.equals(type)
				;
	}
	
	/**
	 * ListPickerItem is selectable, but the ListPicker that holds it is not.
	 */
	public static boolean isSelectable(String type) {
		return BUTTON.equals(type)
				|| HYPERLINK_BUTTON.equals(type)
				|| RADIO_BUTTON.equals(type)
				|| CHECK_BOX.equals(type)
				|| TOGGLE_SWITCH.equals(type)
				|| LIST_PICKER_ITEM.equals(type)
				|| LIST_BOX_ITEM.equals(type)
				;
	}
	
	/**
	 * Null input returns null at once; any name missing from the map also yields null, e.g.
	 * "System.Windows.Controls.Button" gives "Button" and "Foo" gives null.
	 */
	public static String toShortTypeName(String fullName) {
		
		if (fullName==null) {
			return null;
		}	
			
		String type = fullTypeNameAliases.get(fullName);
				
		return type;
	}
}
