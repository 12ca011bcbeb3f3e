/*
 * Lookup for long presses from widget class names to command classes. It has no web container
 * entries, so a long press on a web view finds no command through this table.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.analyzer.commands.CheckToggle;
import com.torlelin.image.deviceactions.analyzer.commands.LongClick;
import com.torlelin.image.deviceactions.analyzer.commands.SliderSlide;

import java.util.HashMap;

class LongClickClassMap extends HashMap<String, Class<? extends AnalyzerCommand>>
{

    LongClickClassMap(CommandTypeMap owner)
    {
        put("android.widget.SeekBar", SliderSlide.class);
        put("android.widget.CheckBox",CheckToggle.class);
        put("android.widget.ToggleButton",CheckToggle.class);
        put("android.widget.Button", LongClick.class);
        put("android.widget.EditText", LongClick.class);
        put("android.widget.TextView", LongClick.class);
        // A CheckedTextView toggles on a long press here, while the plain click table maps it to
        // TapElement.
        put("android.widget.CheckedTextView",CheckToggle.class);
        put("android.widget.Spinner", LongClick.class);
        put("android.widget.RadioButton", LongClick.class);
        put("UISwitch",CheckToggle.class);
        put("UIButton", LongClick.class);
        put("UISegment", LongClick.class);
        put("UIRoundedRectButton", LongClick.class);
        put("UITextField", LongClick.class);
        put("UISearchBarTextField", LongClick.class);
    }
}
