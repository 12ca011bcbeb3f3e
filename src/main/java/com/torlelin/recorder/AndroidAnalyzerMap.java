/*
 * Maps a widget class name, either an android.widget class or a name such as UIButton, to the
 * AnalyzerCommand class used for it; here most tappable widgets get DoubleClick and toggles get
 * CheckToggle. Lookups are exact, case-sensitive string matches, so get returns null for any class
 * not listed.
 */
package com.torlelin.recorder;

import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;
import com.torlelin.image.deviceactions.analyzer.commands.CheckToggle;
import com.torlelin.image.deviceactions.analyzer.commands.DoubleClick;
import com.torlelin.image.deviceactions.analyzer.commands.SliderSlide;

import java.util.HashMap;

class AndroidAnalyzerMap extends HashMap<String, Class<? extends AnalyzerCommand>> 
{
    final AnalyzerMaps owner;

    AndroidAnalyzerMap(AnalyzerMaps owner) 
    {
        this.owner = owner;
        // SeekBar is the only slider entry in this map and goes to SliderSlide.
        put("android.widget.SeekBar",SliderSlide.class);
		put("android.widget.CheckBox",CheckToggle.class);
		put("android.widget.ToggleButton",CheckToggle.class);
		put("android.widget.Button",DoubleClick.class);
		put("android.widget.EditText",DoubleClick.class);
		put("android.widget.TextView",DoubleClick.class);
		
		put("android.widget.CheckedTextView",CheckToggle.class);
		put("android.widget.Spinner",DoubleClick.class);
		put("android.widget.RadioButton",DoubleClick.class);
		
		put("UISwitch",CheckToggle.class);
        put("UIButton",DoubleClick.class);
        put("UISegment",DoubleClick.class);
        put("UIRoundedRectButton",DoubleClick.class);
        put("UITextField",DoubleClick.class);
        put("UISearchBarTextField",DoubleClick.class);
     }
}
