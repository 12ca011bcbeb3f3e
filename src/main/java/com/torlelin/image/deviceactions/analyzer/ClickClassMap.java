/*
 * Lookup for ordinary clicks from widget class names to command classes. Sliders map to
 * SliderSlide, check boxes, toggles and switches to CheckToggle, web containers to
 * ClickWebElementAction, and the other listed widgets to TapElement.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.analyzer.commands.CheckToggle;
import com.torlelin.image.deviceactions.analyzer.commands.ClickWebElementAction;
import com.torlelin.image.deviceactions.analyzer.commands.SliderSlide;
import com.torlelin.image.deviceactions.analyzer.commands.TapElement;

import java.util.HashMap;

class ClickClassMap extends HashMap<String, Class<? extends AnalyzerCommand>>
{

    ClickClassMap(CommandTypeMap owner)
    {
        put("android.widget.SeekBar", SliderSlide.class);
        put("android.widget.CheckBox",CheckToggle.class);
        put("android.widget.ToggleButton",CheckToggle.class);
        put("android.widget.Button", TapElement.class);
        put("android.widget.EditText", TapElement.class);
        // Keys are compared exactly with a node's class or known superclass string, so they must
        // match the dump's spelling.
        put("android.widget.TextView", TapElement.class);
        put("android.widget.CheckedTextView", TapElement.class);
        put("android.widget.Spinner", TapElement.class);
        put("android.widget.RadioButton", TapElement.class);
        put("com.imdb.mobile.view.ClickableRelativeLayout", TapElement.class);
        // hasWebView relies on these ClickWebElementAction entries to decide whether a dump
        // contains a web view.
        put("android.webkit.WebView",  ClickWebElementAction.class);
        put("org.apache.cordova.CordovaWebView",  ClickWebElementAction.class);
        put("org.chromium.content.browser.JellyBeanContentView",  ClickWebElementAction.class);
        put("UISwitch",CheckToggle.class);
        put("UIButton", TapElement.class);
        put("UIAlertButton", TapElement.class);
        put("UINevigationButton", TapElement.class);
        put("UISegment", TapElement.class);
        put("UIRoundedRectButton", TapElement.class);
        put("UITextField", TapElement.class);
        put("UISearchBarTextField", TapElement.class);
        put("UIWebView",  ClickWebElementAction.class);
        put("UIWebBrowserView",  ClickWebElementAction.class);
        put("UIAButton", TapElement.class);
        put("UIAElement", TapElement.class);
        put("UIAKey", TapElement.class);
        put("UIAImage", TapElement.class);
        put("CheckBox",CheckToggle.class);
        put("RadioButton", TapElement.class);
        put("ToggleSwitch",CheckToggle.class);
        put("WebBrowser",  ClickWebElementAction.class);
        put("WebView",  ClickWebElementAction.class);
    }

}
