/*
 * Lookup for multi-clicks from widget class names to command classes. It has no web container
 * entries, so a web view finds no command here.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.analyzer.commands.CheckToggle;
import com.torlelin.image.deviceactions.analyzer.commands.DoubleClick;
import com.torlelin.image.deviceactions.analyzer.commands.SliderSlide;

import java.util.HashMap;

class MultiClickClassMap extends HashMap<String, Class<? extends AnalyzerCommand>>
{

    MultiClickClassMap(CommandTypeMap owner)
    {
        put("android.widget.SeekBar", SliderSlide.class);
        put("android.widget.CheckBox",CheckToggle.class);
        put("android.widget.ToggleButton",CheckToggle.class);
        put("android.widget.Button", DoubleClick.class);
        put("android.widget.EditText", DoubleClick.class);
        put("android.widget.TextView", DoubleClick.class);
        // A CheckedTextView toggles on a multi-click, while the plain click table maps it to
        // TapElement.
        put("android.widget.CheckedTextView",CheckToggle.class);
        put("android.widget.Spinner", DoubleClick.class);
        put("android.widget.RadioButton", DoubleClick.class);
        put("UISwitch",CheckToggle.class);
        put("UIButton", DoubleClick.class);
        put("UISegment", DoubleClick.class);
        put("UIRoundedRectButton", DoubleClick.class);
        put("UITextField", DoubleClick.class);
        put("UISearchBarTextField", DoubleClick.class);
    }

}
