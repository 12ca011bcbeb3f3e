/*
 * Central string table for the Windows Phone agent: endpoint paths for the on-device service, full
 * XAML control class names, their short type names, orientation names and gesture names. A static
 * block fills a set of 29 recognised short types and a 26-entry map from full class name to short
 * name. Callers convert a full class name with getShortControlName and then classify the short
 * name with the is* predicates. Each predicate is a case-sensitive equality test against fixed
 * constants, so null or unrecognised input gives false.
 */
package com.torlelin.image.agent.wp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class WPConstants {
	/**
	 * Request paths for the on-device service, all under the /json prefix; the dotted ones, such
	 * as gesture.tap, are literal path text, not nested segments.
	 */
	public static final String SET_VALUE_PATH = "/json/setValue";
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
	public static final String JAVASCRIPT_PATH = "/json/javaScript";
	public static final String APPLICATION_TYPE_PATH = "/json/applicationType";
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
	public static final String CPU_USAGE_BEGIN_PATH = "/json/cpuUsageBegin";
	public static final String CPU_USAGE_END_PATH = "/json/cpuUsageEnd";
	public static final String CPU_USAGE_GET_DATA_PATH = "/json/cpuUsageGetData";
	public static final String GESTURE_TAP_PATH = "/json/gesture.tap";
	public static final String GESTURE_PRESS_AND_HOLD_PATH = "/json/gesture.pressandhold";
	public static final String GESTURE_SLIDE_PATH = "/json/gesture.slide";
	public static final String GESTURE_FLICK_PATH = "/json/gesture.flick";
	public static final String BUTTON_BACK_PATH = "/json/buttons.back";
	public static final String BUTTON_START_PATH = "/json/buttons.start";
	public static final String UNLOCK_PATH = "/json/unlock";
	public static final String PARAMETER_SET_PATH = "/json/parameter.set";
	public static final String KEYBOARD_STRING_PATH = "/json/keyboard.string";
	/**
	 * This is the only path here without the /json prefix.
	 */
	public static final String CHECK_CONNECTIVITY_PATH = "/checkConnectivity";

	public static final String TAP = "Tap";
	public static final String HOLD = "Hold";

	/**
	 * Fully qualified control class names. All except PHONE_LONG_LIST_SELECTOR are keys of
	 * CONTROL_TYPE_BY_CLASS_NAME, so getShortControlName returns null for the long list selector's
	 * class name.
	 */
	public static final String XAML_BUTTON = "System.Windows.Controls.Button";
	public static final String XAML_HYPERLINK_BUTTON = "System.Windows.Controls.HyperlinkButton";
	public static final String XAML_TEXT_BOX = "System.Windows.Controls.TextBox";
	public static final String XAML_PASSWORD_BOX = "System.Windows.Controls.PasswordBox";
	public static final String XAML_TEXT_BLOCK = "System.Windows.Controls.TextBlock";
	public static final String XAML_IMAGE = "System.Windows.Controls.Image";
	public static final String PHONE_LIST_PICKER = "Microsoft.Phone.Controls.ListPicker";
	public static final String PHONE_LIST_PICKER_ITEM = "Microsoft.Phone.Controls.ListPickerItem";
	public static final String XAML_LIST_BOX = "System.Windows.Controls.ListBox";
	public static final String XAML_LIST_BOX_ITEM = "System.Windows.Controls.ListBoxItem";
	public static final String PHONE_LONG_LIST_SELECTOR = "Microsoft.Phone.Controls.LongListSelector";
	public static final String PHONE_WEB_BROWSER = "Microsoft.Phone.Controls.WebBrowser";
	public static final String UWP_WEB_VIEW = "Windows.UI.Xaml.Controls.WebView";
	public static final String XAML_RADIO_BUTTON = "System.Windows.Controls.RadioButton";
	public static final String XAML_CHECK_BOX = "System.Windows.Controls.CheckBox";
	public static final String PHONE_TOGGLE_SWITCH = "Microsoft.Phone.Controls.ToggleSwitch";
	public static final String XAML_SLIDER = "System.Windows.Controls.Slider";
	public static final String PHONE_DATE_PICKER = "Microsoft.Phone.Controls.DatePicker";
	public static final String PHONE_TIME_PICKER = "Microsoft.Phone.Controls.TimePicker";
	public static final String PHONE_PIVOT = "Microsoft.Phone.Controls.Pivot";
	public static final String PHONE_PIVOT_ITEM = "Microsoft.Phone.Controls.PivotItem";
	public static final String PHONE_PANORAMA = "Microsoft.Phone.Controls.Panorama";
	public static final String PHONE_PANORAMA_ITEM = "Microsoft.Phone.Controls.PanoramaItem";
	public static final String XAML_SCROLL_CONTENT_PRESENTER = "System.Windows.Controls.ScrollContentPresenter";
	public static final String XAML_SCROLL_VIEWER = "System.Windows.Controls.ScrollViewer";
	public static final String XAML_VIEWPORT_CONTROL = "System.Windows.Controls.Primitives.ViewportControl";
	public static final String PHONE_APPLICATION_FRAME = "Microsoft.Phone.Controls.PhoneApplicationFrame";

	/**
	 * Short control type names, the values the predicates below test. SHORT_CONTENT_PRESENTER and
	 * SHORT_LONG_LIST_SELECTOR are never produced by the class-name map and are missing from the
	 * known-type set.
	 */
	public static final String SHORT_BUTTON = "Button";
	public static final String SHORT_HYPERLINK_BUTTON = "HyperlinkButton";
	public static final String SHORT_TEXT_BOX = "TextBox";
	public static final String SHORT_PASSWORD_BOX = "PasswordBox";
	public static final String SHORT_TEXT_BLOCK = "TextBlock";
	public static final String SHORT_IMAGE = "Image";
	public static final String SHORT_LIST_PICKER = "ListPicker";
	public static final String SHORT_LIST_PICKER_ITEM = "ListPickerItem";
	public static final String SHORT_LIST_BOX = "ListBox";
	public static final String SHORT_LIST_BOX_ITEM = "ListBoxItem";
	public static final String SHORT_LONG_LIST_SELECTOR = "LongListSelector";
	public static final String SHORT_CONTENT_PRESENTER = "ContentPresenter";
	public static final String SHORT_WEB_BROWSER = "WebBrowser";
	public static final String SHORT_WEB_VIEW = "WebView";
	public static final String SHORT_RADIO_BUTTON = "RadioButton";
	public static final String SHORT_CHECK_BOX = "CheckBox";
	public static final String SHORT_TOGGLE_SWITCH = "ToggleSwitch";
	public static final String SHORT_SLIDER = "Slider";
	public static final String SHORT_DATE_PICKER = "DatePicker";
	public static final String SHORT_TIME_PICKER = "TimePicker";

	/**
	 * These types have no full class name mapped here. Of them, only MESSAGE_BOX_BUTTON is left
	 * out of KNOWN_CONTROL_TYPES, yet isInteractive and isTextOrButton still accept it.
	 */
	public static final String APP_BAR_ICON_BUTTON = "ApplicationBarIconButton";
	public static final String APP_BAR_MENU_ITEM = "ApplicationBarMenuItem";
	public static final String MESSAGE_BOX = "MessageBox";
	public static final String MESSAGE_BOX_BUTTON = "MessageBoxButton";
	public static final String POPUP_TYPE = "et:Popup";

	/**
	 * The class-name map produces this value, but it is absent from KNOWN_CONTROL_TYPES, so a
	 * frame gets a short name without being a known type.
	 */
	public static final String SHORT_PHONE_APPLICATION_FRAME = "PhoneApplicationFrame";
	/**
	 * ClickHandler compares this with an element's automation id, not its control type, when it
	 * looks for the on-screen keyboard; it is not in KNOWN_CONTROL_TYPES.
	 */
	public static final String VIRTUAL_KEYBOARD_TYPE = "et:VirtualKeyboard";

	public static final String SHORT_VIEWPORT_CONTROL = "ViewportControl";
	public static final String SHORT_SCROLL_VIEWER = "ScrollViewer";
	public static final String SHORT_SCROLL_CONTENT_PRESENTER = "ScrollContentPresenter";

	public static final String ORIENTATION_PORTRAIT = "Portrait";
	public static final String ORIENTATION_LANDSCAPE = "Landscape";
	public static final String ORIENTATION_PORTRAIT_UP = "PortraitUp";
	public static final String ORIENTATION_LANDSCAPE_LEFT = "LandscapeLeft";
	public static final String ORIENTATION_LANDSCAPE_RIGHT = "LandscapeRight";

	public static final String SHORT_PIVOT = "Pivot";
	public static final String SHORT_PIVOT_ITEM = "PivotItem";
	public static final String SHORT_PANORAMA = "Panorama";
	public static final String SHORT_PANORAMA_ITEM = "PanoramaItem";


	/**
	 * Filled once by the static block below. getKnownControlTypes hands out this same mutable set,
	 * so an add or remove by one caller changes it for every other caller.
	 */
	private static Set<String> KNOWN_CONTROL_TYPES = new HashSet<String>();
	/**
	 * Maps a full class name to its short type. Lookups are exact and case-sensitive, so an
	 * unknown or differently cased name gives null.
	 */
	private static HashMap<String, String> CONTROL_TYPE_BY_CLASS_NAME = new HashMap<String, String>();

	static {
		// Relies on the two field initializers above having run, since Java executes static
		// initializers in textual order.
		KNOWN_CONTROL_TYPES.add(SHORT_TEXT_BLOCK);
		KNOWN_CONTROL_TYPES.add(SHORT_TEXT_BOX);
		KNOWN_CONTROL_TYPES.add(SHORT_PASSWORD_BOX);
		KNOWN_CONTROL_TYPES.add(SHORT_BUTTON);
		KNOWN_CONTROL_TYPES.add(SHORT_HYPERLINK_BUTTON);
		KNOWN_CONTROL_TYPES.add(APP_BAR_ICON_BUTTON);
		KNOWN_CONTROL_TYPES.add(APP_BAR_MENU_ITEM);
		KNOWN_CONTROL_TYPES.add(MESSAGE_BOX);
		KNOWN_CONTROL_TYPES.add(POPUP_TYPE);
		KNOWN_CONTROL_TYPES.add(SHORT_LIST_BOX);
		KNOWN_CONTROL_TYPES.add(SHORT_LIST_BOX_ITEM);
		KNOWN_CONTROL_TYPES.add(SHORT_RADIO_BUTTON);
		KNOWN_CONTROL_TYPES.add(SHORT_CHECK_BOX);
		KNOWN_CONTROL_TYPES.add(SHORT_SLIDER);
		KNOWN_CONTROL_TYPES.add(SHORT_DATE_PICKER);
		KNOWN_CONTROL_TYPES.add(SHORT_TIME_PICKER);
		KNOWN_CONTROL_TYPES.add(SHORT_IMAGE);
		KNOWN_CONTROL_TYPES.add(SHORT_WEB_BROWSER);
		KNOWN_CONTROL_TYPES.add(SHORT_WEB_VIEW);
		KNOWN_CONTROL_TYPES.add(SHORT_TOGGLE_SWITCH);
		KNOWN_CONTROL_TYPES.add(SHORT_LIST_PICKER);
		KNOWN_CONTROL_TYPES.add(SHORT_LIST_PICKER_ITEM);
		KNOWN_CONTROL_TYPES.add(SHORT_PIVOT);
		KNOWN_CONTROL_TYPES.add(SHORT_PIVOT_ITEM);
		KNOWN_CONTROL_TYPES.add(SHORT_PANORAMA);
		KNOWN_CONTROL_TYPES.add(SHORT_PANORAMA_ITEM);
		KNOWN_CONTROL_TYPES.add(SHORT_SCROLL_CONTENT_PRESENTER);
		KNOWN_CONTROL_TYPES.add(SHORT_SCROLL_VIEWER);
		KNOWN_CONTROL_TYPES.add(SHORT_VIEWPORT_CONTROL);

		// 26 entries, one for each full class name above except the long list selector; every
		// value is one of the short constants.
		CONTROL_TYPE_BY_CLASS_NAME.put(XAML_BUTTON, SHORT_BUTTON);
		CONTROL_TYPE_BY_CLASS_NAME.put(XAML_HYPERLINK_BUTTON, SHORT_HYPERLINK_BUTTON);
		CONTROL_TYPE_BY_CLASS_NAME.put(XAML_TEXT_BOX, SHORT_TEXT_BOX);
		CONTROL_TYPE_BY_CLASS_NAME.put(XAML_PASSWORD_BOX, SHORT_PASSWORD_BOX);
		CONTROL_TYPE_BY_CLASS_NAME.put(XAML_TEXT_BLOCK, SHORT_TEXT_BLOCK);
		CONTROL_TYPE_BY_CLASS_NAME.put(XAML_IMAGE, SHORT_IMAGE);
		CONTROL_TYPE_BY_CLASS_NAME.put(PHONE_LIST_PICKER, SHORT_LIST_PICKER);
		CONTROL_TYPE_BY_CLASS_NAME.put(PHONE_LIST_PICKER_ITEM, SHORT_LIST_PICKER_ITEM);
		CONTROL_TYPE_BY_CLASS_NAME.put(XAML_LIST_BOX, SHORT_LIST_BOX);
		CONTROL_TYPE_BY_CLASS_NAME.put(XAML_LIST_BOX_ITEM, SHORT_LIST_BOX_ITEM);
		CONTROL_TYPE_BY_CLASS_NAME.put(PHONE_WEB_BROWSER, SHORT_WEB_BROWSER);
		CONTROL_TYPE_BY_CLASS_NAME.put(UWP_WEB_VIEW, SHORT_WEB_VIEW);
		CONTROL_TYPE_BY_CLASS_NAME.put(XAML_RADIO_BUTTON, SHORT_RADIO_BUTTON);
		CONTROL_TYPE_BY_CLASS_NAME.put(XAML_CHECK_BOX, SHORT_CHECK_BOX);
		CONTROL_TYPE_BY_CLASS_NAME.put(PHONE_TOGGLE_SWITCH, SHORT_TOGGLE_SWITCH);
		CONTROL_TYPE_BY_CLASS_NAME.put(XAML_SLIDER, SHORT_SLIDER);
		CONTROL_TYPE_BY_CLASS_NAME.put(PHONE_DATE_PICKER, SHORT_DATE_PICKER);
		CONTROL_TYPE_BY_CLASS_NAME.put(PHONE_TIME_PICKER, SHORT_TIME_PICKER);
		CONTROL_TYPE_BY_CLASS_NAME.put(PHONE_PIVOT, SHORT_PIVOT);
		CONTROL_TYPE_BY_CLASS_NAME.put(PHONE_PIVOT_ITEM, SHORT_PIVOT_ITEM);
		CONTROL_TYPE_BY_CLASS_NAME.put(PHONE_PANORAMA, SHORT_PANORAMA);
		CONTROL_TYPE_BY_CLASS_NAME.put(PHONE_PANORAMA_ITEM, SHORT_PANORAMA_ITEM);
		CONTROL_TYPE_BY_CLASS_NAME.put(XAML_SCROLL_CONTENT_PRESENTER, SHORT_SCROLL_CONTENT_PRESENTER);
		CONTROL_TYPE_BY_CLASS_NAME.put(XAML_SCROLL_VIEWER, SHORT_SCROLL_VIEWER);
		CONTROL_TYPE_BY_CLASS_NAME.put(XAML_VIEWPORT_CONTROL, SHORT_VIEWPORT_CONTROL);
		CONTROL_TYPE_BY_CLASS_NAME.put(PHONE_APPLICATION_FRAME, SHORT_PHONE_APPLICATION_FRAME);
	}

	/**
	 * True for the 13 short types listed, including both web controls and MessageBoxButton.
	 * ListPickerItem is left out here although isClickable accepts it, while TextBox and
	 * PasswordBox count here but are not clickable. Writing constant.equals(input) makes null give
	 * false instead of throwing.
	 */
	public static boolean isInteractive(String controlType) {
		return SHORT_TEXT_BOX.equals(controlType) || SHORT_PASSWORD_BOX.equals(controlType)
				|| SHORT_BUTTON.equals(controlType) || SHORT_HYPERLINK_BUTTON.equals(controlType)
				|| SHORT_LIST_PICKER.equals(controlType) || SHORT_LIST_BOX_ITEM.equals(controlType)
				|| SHORT_RADIO_BUTTON.equals(controlType) || SHORT_CHECK_BOX.equals(controlType)
				|| SHORT_TOGGLE_SWITCH.equals(controlType) || MESSAGE_BOX_BUTTON.equals(controlType)
				|| APP_BAR_ICON_BUTTON.equals(controlType) || SHORT_WEB_BROWSER.equals(controlType)
				|| SHORT_WEB_VIEW.equals(controlType);
	}

	/**
	 * ContentPresenter is neither a map value nor a known type, so this class never yields it from
	 * a class-name lookup.
	 */
	public static boolean isListItem(String controlType) {
		return SHORT_LIST_BOX_ITEM.equals(controlType) || SHORT_CONTENT_PRESENTER.equals(controlType);
	}

	/**
	 * LongListSelector can arrive here only as a raw short name, because getShortControlName has
	 * no entry for its full class name.
	 */
	public static boolean isListControl(String controlType) {
		return SHORT_LIST_BOX.equals(controlType) || SHORT_LONG_LIST_SELECTOR.equals(controlType);
	}

	/**
	 * Every editable type is also a value control; the reverse fails for ToggleSwitch, Slider and
	 * the two web controls.
	 */
	public static boolean isEditable(String controlType) {
		return SHORT_TEXT_BOX.equals(controlType) || SHORT_PASSWORD_BOX.equals(controlType)
				|| SHORT_DATE_PICKER.equals(controlType) || SHORT_TIME_PICKER.equals(controlType);
	}

	/**
	 * TextBlock, accepted here, is the only type in this list that neither isInteractive nor
	 * isClickable accepts.
	 */
	public static boolean isTextOrButton(String controlType) {
		return SHORT_TEXT_BLOCK.equals(controlType) || SHORT_TEXT_BOX.equals(controlType)
				|| SHORT_PASSWORD_BOX.equals(controlType) || SHORT_BUTTON.equals(controlType)
				|| SHORT_HYPERLINK_BUTTON.equals(controlType) || SHORT_RADIO_BUTTON.equals(controlType)
				|| SHORT_CHECK_BOX.equals(controlType) || SHORT_TOGGLE_SWITCH.equals(controlType)
				|| MESSAGE_BOX_BUTTON.equals(controlType) || APP_BAR_ICON_BUTTON.equals(controlType);
	}

	/**
	 * Equals the union of isScrollable and isPivotOrPanorama, so the three lists must change
	 * together to stay consistent.
	 */
	public static boolean isContainer(String controlType) {
		return SHORT_PIVOT.equals(controlType) || SHORT_PANORAMA.equals(controlType)
				|| SHORT_WEB_BROWSER.equals(controlType) || SHORT_WEB_VIEW.equals(controlType)
				|| SHORT_SCROLL_VIEWER.equals(controlType) || SHORT_VIEWPORT_CONTROL.equals(controlType);
	}

	public static boolean isScrollable(String controlType) {
		return SHORT_WEB_BROWSER.equals(controlType) || SHORT_WEB_VIEW.equals(controlType)
				|| SHORT_SCROLL_VIEWER.equals(controlType) || SHORT_VIEWPORT_CONTROL.equals(controlType);
	}

	public static boolean isPivotOrPanorama(String controlType) {
		return SHORT_PIVOT.equals(controlType) || SHORT_PANORAMA.equals(controlType);
	}

	/**
	 * Returns the live static set rather than a copy.
	 */
	public static Set<String> getKnownControlTypes() {
		return KNOWN_CONTROL_TYPES;
	}

	/**
	 * Slider, DatePicker and TimePicker are value controls that isInteractive rejects.
	 */
	public static boolean isValueControl(String controlType) {
		return SHORT_TEXT_BOX.equals(controlType)
				|| SHORT_PASSWORD_BOX.equals(controlType)
				|| SHORT_TOGGLE_SWITCH.equals(controlType)
				|| SHORT_SLIDER.equals(controlType)
				|| SHORT_DATE_PICKER.equals(controlType)
				|| SHORT_TIME_PICKER.equals(controlType)
				|| SHORT_WEB_VIEW.equals(controlType)
				|| SHORT_WEB_BROWSER.equals(controlType);
	}

	/**
	 * Example: getShortControlName(XAML_LIST_BOX_ITEM) gives "ListBoxItem", which passes
	 * isClickable, isInteractive and isListItem; "ListPickerItem" passes only isClickable.
	 */
	public static boolean isClickable(String controlType) {
		return SHORT_BUTTON.equals(controlType) || SHORT_HYPERLINK_BUTTON.equals(controlType)
				|| SHORT_RADIO_BUTTON.equals(controlType) || SHORT_CHECK_BOX.equals(controlType)
				|| SHORT_TOGGLE_SWITCH.equals(controlType) || SHORT_LIST_PICKER_ITEM.equals(controlType) || SHORT_LIST_BOX_ITEM.equals(controlType);
	}

	public static String getShortControlName(String fullControlType) {
		// The guard returns early. HashMap also accepts a null key, so get(null) would likewise
		// return null here.
		if (fullControlType == null) {
			return null;
		}
		return CONTROL_TYPE_BY_CLASS_NAME.get(fullControlType);
	}
}
