/*
 * Maps MObject subtypes to the native class names that count as that element on ANDROID, IOS and
 * WP8, plus one extra entry under the null key. A caller fetches an ElementClassSpec from the map
 * and asks it whether a reported class name and device type match. The constructor fills the whole
 * table, so each new ElementClassMap builds its own specs. A class name may sit under more than
 * one key (UIWebView under null and MWebView), so the spec that claims a name depends on the key
 * the caller looks up.
 */
package com.torlelin.image.deviceactions.analyzer;

import static com.torlelin.device.DeviceType.ANDROID;
import static com.torlelin.device.DeviceType.IOS;
import static com.torlelin.device.DeviceType.WP8;

import com.torlelin.image.agent.qtpaddin.MButton;
import com.torlelin.image.agent.qtpaddin.MImageView;
import com.torlelin.image.agent.qtpaddin.MLabel;
import com.torlelin.image.agent.qtpaddin.MList;
import com.torlelin.image.agent.qtpaddin.MObject;
import com.torlelin.image.agent.qtpaddin.MPicker;
import com.torlelin.image.agent.qtpaddin.MSlider;
import com.torlelin.image.agent.qtpaddin.MSwitch;
import com.torlelin.image.agent.qtpaddin.MTextField;
import com.torlelin.image.agent.qtpaddin.MWebView;

import java.util.HashMap;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Keys are MObject subclasses plus null, which HashMap allows as a key; each value holds a list of
 * platform and class-name pairs.
 */
final class ElementClassMap extends HashMap<Class<? extends MObject>, ElementClassSpec> {
	ElementClassMap() {
		// The null entry holds Android and iOS class names tied to no MObject subtype, and
		// get(null) returns it. It has no WP8 pairs, so matches with WP8 returns false here.
		// UIInputSetContainerView appears twice, which changes no result because matches returns
		// on the first hit.
		put(null, new ElementClassSpec(
																					// android
				new ImmutablePair<>(ANDROID, "android.view.ViewGroup"), new ImmutablePair<>(ANDROID, "android.widget.FrameLayout"), new ImmutablePair<>(ANDROID, "android.widget.LinearLayout"), new ImmutablePair<>(ANDROID, "android.widget.RelativeLayout"), new ImmutablePair<>(ANDROID, "android.widget.ViewStub"), new ImmutablePair<>(ANDROID, "android.widget.ViewAnimator"), new ImmutablePair<>(ANDROID, "android.view.View"), new ImmutablePair<>(ANDROID, "android.widget.ScrollView"), new ImmutablePair<>(ANDROID, "com.google.android.apps.gsa.shared.ui.SuggestionGridLayout"), new ImmutablePair<>(ANDROID, "com.google.android.apps.gsa.search.shared.ui.RestrictedWidthLayout"),
																					// ios
				new ImmutablePair<>(IOS, "_UILayoutGuide"), new ImmutablePair<>(IOS, "UIWindow"), new ImmutablePair<>(IOS, "UIScrollView"), new ImmutablePair<>(IOS, "UITableGroup"), new ImmutablePair<>(IOS, "UIATableGroup"), new ImmutablePair<>(IOS, "UIView"), new ImmutablePair<>(IOS, "UITextEffectsWindow"), new ImmutablePair<>(IOS, "UIInputSetHostView"), new ImmutablePair<>(IOS, "UIInputSetContainerView"), new ImmutablePair<>(IOS, "UITransitionView"), new ImmutablePair<>(IOS, "NScrollView"), new ImmutablePair<>(IOS, "UINavigationTransitionView"), new ImmutablePair<>(IOS, "UIViewControllerWrapperView"), new ImmutablePair<>(IOS, "UITableViewWrapperView"), new ImmutablePair<>(IOS, "_UITableViewCellSeparatorView"), new ImmutablePair<>(IOS, "_UINavigationBarBackground"), new ImmutablePair<>(IOS, "_UIBackdropView"), new ImmutablePair<>(IOS, "_UIBackdropEffectView"), new ImmutablePair<>(IOS, "_UINavigationBarBackIndicatorView"), new ImmutablePair<>(IOS, "ProfileDetailsWithoutXib"), new ImmutablePair<>(IOS, "UIWebView"), new ImmutablePair<>(IOS, "UIWebScrollView"), new ImmutablePair<>(IOS, "UIApplicationRotationFollowingControllerView"), new ImmutablePair<>(IOS, "UIAApplicationRotationFollowingControllerView"), new ImmutablePair<>(IOS, "UIInputSetContainerView"), new ImmutablePair<>(IOS, "UIAWindow"), new ImmutablePair<>(IOS, "UIAScrollView"), new ImmutablePair<>(IOS, "UIAView"), new ImmutablePair<>(IOS, "UIATextEffectsWindow"), new ImmutablePair<>(IOS, "UIAInputSetHostView"), new ImmutablePair<>(IOS, "UIAInputSetContainerView"), new ImmutablePair<>(IOS, "UIATransitionView"), new ImmutablePair<>(IOS, "UIANavigationTransitionView"), new ImmutablePair<>(IOS, "UIAViewControllerWrapperView"), new ImmutablePair<>(IOS, "UIATableViewWrapperView"), new ImmutablePair<>(IOS, "_UIATableViewCellSeparatorView"), new ImmutablePair<>(IOS, "_UIANavigationBarBackground"), new ImmutablePair<>(IOS, "_UIABackdropView"), new ImmutablePair<>(IOS, "_UIABackdropEffectView"), new ImmutablePair<>(IOS, "_UIANavigationBarBackIndicatorView"), new ImmutablePair<>(IOS, "UIAWebView"), new ImmutablePair<>(IOS, "UITableViewCellContentView"), new ImmutablePair<>(IOS, "UIATableViewCellContentView"), new ImmutablePair<>(IOS, "UIAWebScrollView")));
		// Worked case: matches("UISlider", IOS) hits the second pair and returns true, while
		// matches("UISlider", ANDROID) returns false because the pair's platform must equal the
		// device type.
		put(MSlider.class, new ElementClassSpec(new ImmutablePair<>(ANDROID, "android.widget.SeekBar"), new ImmutablePair<>(IOS, "UISlider"), new ImmutablePair<>(IOS, "UIASlider"), new ImmutablePair<>(WP8, "Slider")));
		// Pairs are not grouped by platform, which does not matter because matches scans the whole
		// list.
		put(MSwitch.class, new ElementClassSpec(new ImmutablePair<>(ANDROID, "android.widget.CheckBox"), new ImmutablePair<>(ANDROID, "android.widget.Switch"), new ImmutablePair<>(ANDROID, "android.widget.CheckedTextView"), new ImmutablePair<>(WP8, "CheckBox"), new ImmutablePair<>(ANDROID, "android.widget.ToggleButton"), new ImmutablePair<>(IOS, "UISwitch"), new ImmutablePair<>(IOS, "UIASwitch"), new ImmutablePair<>(ANDROID, "android.widget.RadioButton"), new ImmutablePair<>(WP8, "RadioButton"), new ImmutablePair<>(WP8, "ToggleSwitch")));
		// iOS names come both with and without the UIA prefix, as in many entries here, so either
		// spelling of a reported class matches.
		put(MButton.class, new ElementClassSpec(new ImmutablePair<>(ANDROID, "android.widget.Button"), new ImmutablePair<>(ANDROID, "android.widget.ImageButton"), new ImmutablePair<>(IOS, "UIButton"), new ImmutablePair<>(IOS, "UIAButton"), new ImmutablePair<>(IOS, "UINevigationButton"), new ImmutablePair<>(IOS, "UIANevigationButton"), new ImmutablePair<>(IOS, "UISegment"), new ImmutablePair<>(IOS, "UIASegment"), new ImmutablePair<>(IOS, "UIRoundedRectButton"), new ImmutablePair<>(IOS, "UIARoundedRectButton"), new ImmutablePair<>(WP8, "Button")));
		// For ANDROID only the exact name android.widget.EditText matches, so
		// android.widget.AutoCompleteTextView is not matched here even though
		// AndroidTextInputClasses lists it.
		put(MTextField.class, new ElementClassSpec(new ImmutablePair<>(ANDROID, "android.widget.EditText"), new ImmutablePair<>(IOS, "UITextField"), new ImmutablePair<>(IOS, "UIATextField"), new ImmutablePair<>(IOS, "UISearchBarTextField"), new ImmutablePair<>(IOS, "UIASearchBarTextField"), new ImmutablePair<>(WP8, "TextBox"), new ImmutablePair<>(WP8, "PasswordBox")));
		// UIWebView and UIAWebView also appear in the null entry, so which spec claims them
		// depends on the key looked up.
		put(MWebView.class, new ElementClassSpec(new ImmutablePair<>(ANDROID, "android.webkit.WebView"), new ImmutablePair<>(ANDROID, "org.chromium.content.browser.JellyBeanContentView"), new ImmutablePair<>(IOS, "UIWebView"), new ImmutablePair<>(IOS, "UIAWebView"), new ImmutablePair<>(IOS, "UIWebBrowserView"), new ImmutablePair<>(IOS, "UIAWebBrowserView"), new ImmutablePair<>(WP8, "WebBrowser"), new ImmutablePair<>(WP8, "WebView")));
		put(MImageView.class, new ElementClassSpec(new ImmutablePair<>(ANDROID, "android.widget.ImageView"), new ImmutablePair<>(IOS, "UIImageView"), new ImmutablePair<>(IOS, "UIAImageView"), new ImmutablePair<>(IOS, "UIImage"), new ImmutablePair<>(IOS, "UIAImage"), new ImmutablePair<>(WP8, "Image")));
		// Matching compares exact names with no class hierarchy, so android.widget.Button matches
		// the MButton entry and not this one.
		put(MLabel.class, new ElementClassSpec(new ImmutablePair<>(ANDROID, "android.widget.TextView"), new ImmutablePair<>(IOS, "UILabel"), new ImmutablePair<>(IOS, "UIALabel"), new ImmutablePair<>(IOS, "UIStaticText"), new ImmutablePair<>(IOS, "UIAStaticText"), new ImmutablePair<>(IOS, "UITableViewLabel"), new ImmutablePair<>(IOS, "UIATableViewLabel"), new ImmutablePair<>(IOS, "UIButtonLabel"), new ImmutablePair<>(IOS, "UIAButtonLabel"), new ImmutablePair<>(IOS, "UITextFieldLabel"), new ImmutablePair<>(IOS, "UIATextFieldLabel"), new ImmutablePair<>(WP8, "TextBlock")));
		// Only IOS pairs are listed, so matches with ANDROID or WP8 returns false for MList.
		put(MList.class, new ElementClassSpec(new ImmutablePair<>(IOS, "UITableView"), new ImmutablePair<>(IOS, "UIATableView")));
		// The MObject.class key holds iOS cell, element and key class names.
		// UITableViewCellContentView is also in the null entry.
		put(MObject.class, new ElementClassSpec(new ImmutablePair<>(IOS, "UITableViewCell"), new ImmutablePair<>(IOS, "UIATableViewCell"), new ImmutablePair<>(IOS, "UITableViewCellContentView"), new ImmutablePair<>(IOS, "UIElement"), new ImmutablePair<>(IOS, "UIAElement"), new ImmutablePair<>(IOS, "UIKey"), new ImmutablePair<>(IOS, "UIAKey"), new ImmutablePair<>(IOS, "UIATableVCellContentView")));
		// No WP8 pair is listed, although WpTextInputClasses has ListPicker, DatePicker and
		// TimePicker.
		put(MPicker.class, new ElementClassSpec(new ImmutablePair<>(ANDROID, "android.widget.TimePicker"), new ImmutablePair<>(ANDROID, "android.widget.DatePicker"), new ImmutablePair<>(ANDROID, "android.widget.NumberPicker"), new ImmutablePair<>(IOS, "UIPickerView"), new ImmutablePair<>(IOS, "UIAPickerView"), new ImmutablePair<>(IOS, "UIDatePicker"), new ImmutablePair<>(IOS, "UIADatePicker")));
	}
}
