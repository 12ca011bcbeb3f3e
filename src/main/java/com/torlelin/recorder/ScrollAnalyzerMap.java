/*
 * Maps scrollable container class names, such as list, grid, pager and scroll views, to
 * ScrollToView, and keeps SliderSlide for sliders and CheckToggle for UISwitch. Buttons and text
 * fields are absent, so get returns null for them.
 */
package com.torlelin.recorder;

import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;
import com.torlelin.image.deviceactions.analyzer.commands.CheckToggle;
import com.torlelin.image.deviceactions.analyzer.commands.ScrollToView;
import com.torlelin.image.deviceactions.analyzer.commands.SliderSlide;

import java.util.HashMap;

class ScrollAnalyzerMap extends HashMap<String, Class<? extends AnalyzerCommand>> 
{
    final AnalyzerMaps owner;

    ScrollAnalyzerMap(AnalyzerMaps owner) 
    {
        this.owner = owner;
        put("android.widget.SeekBar",SliderSlide.class);
		put("UISwitch",CheckToggle.class);
        put("UISlider",SliderSlide.class);
        put("android.widget.ListView",ScrollToView.class);
        put("android.support.v4.view.ViewPager",ScrollToView.class);
        put("android.widget.ScrollView",ScrollToView.class);
        put("android.widget.HorizontalScrollView",ScrollToView.class);
        put("android.widget.GridView",ScrollToView.class);
        put("UIScrollView",ScrollToView.class);
        // UITextView is listed as a scroll container here, not as a tap target.
        put("UITextView",ScrollToView.class);
        put("UITableView",ScrollToView.class);
    }
}
