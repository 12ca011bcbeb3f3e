/*
 * Maps UI element class names to the analyzer command class that handles them. Both Android widget
 * class names and iOS-style names are keys. Sliders go to SliderSlide, the switch goes to
 * CheckToggle, and scrollable lists, pagers, grids, text views and tables go to ScrollToView.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.analyzer.commands.CheckToggle;
import com.torlelin.image.deviceactions.analyzer.commands.ScrollToView;
import com.torlelin.image.deviceactions.analyzer.commands.SliderSlide;

import java.util.HashMap;

class ActionClassMap extends HashMap<String, Class<? extends AnalyzerCommand>> {
	
	final CommandTypeMap commandTypeMap;
	
	/**
	 * The table is filled at construction. Looking up any class name not put here returns null
	 * from the HashMap, so that name has no command mapped.
	 */
	ActionClassMap(final CommandTypeMap commandTypeMap) {
		this.commandTypeMap = commandTypeMap;
		put("android.widget.SeekBar", SliderSlide.class);
		put("UISwitch", CheckToggle.class);
		put("UISlider", SliderSlide.class);
		put("android.widget.ListView", ScrollToView.class);
		put("android.support.v4.view.ViewPager", ScrollToView.class);
		put("android.widget.ScrollView", ScrollToView.class);
		put("android.widget.HorizontalScrollView", ScrollToView.class);
		put("android.widget.GridView", ScrollToView.class);
		put("UIScrollView", ScrollToView.class);
		put("UITextView", ScrollToView.class);
		put("UITableView", ScrollToView.class);
	}	
		
}
