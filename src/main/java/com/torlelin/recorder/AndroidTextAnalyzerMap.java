/*
 * Holds the same widget keys as AndroidAnalyzerMap but maps every tappable widget to LongClick
 * instead of DoubleClick, while sliders and toggles keep SliderSlide and CheckToggle. Keys are
 * exact, case-sensitive class names, and get returns null for an unlisted class.
 */
package com.torlelin.recorder;

import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;
import com.torlelin.image.deviceactions.analyzer.commands.CheckToggle;
import com.torlelin.image.deviceactions.analyzer.commands.LongClick;
import com.torlelin.image.deviceactions.analyzer.commands.SliderSlide;

import java.util.HashMap;

class AndroidTextAnalyzerMap extends HashMap<String, Class<? extends AnalyzerCommand>> 
{
    final AnalyzerMaps owner;

    AndroidTextAnalyzerMap(AnalyzerMaps owner) 
    {
        this.owner = owner;
        put("android.widget.SeekBar",SliderSlide.class);
		put("android.widget.CheckBox",CheckToggle.class);
		put("android.widget.ToggleButton",CheckToggle.class);
		put("android.widget.Button",LongClick.class);
		put("android.widget.EditText",LongClick.class);
		put("android.widget.TextView",LongClick.class);
		
		// CheckedTextView is treated as a toggle here, unlike plain TextView, which gets
		// LongClick.
		put("android.widget.CheckedTextView",CheckToggle.class);
		put("android.widget.Spinner",LongClick.class);
		put("android.widget.RadioButton",LongClick.class);
		
		put("UISwitch",CheckToggle.class);
        put("UIButton",LongClick.class);
        put("UISegment",LongClick.class);
        put("UIRoundedRectButton",LongClick.class);
        put("UITextField",LongClick.class);
        put("UISearchBarTextField",LongClick.class);
    }
}
