package com.torlelin.recorder;

import com.torlelin.image.deviceactions.actions.ActionType;
import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;

import java.util.HashMap;
import java.util.Map;

/**
 * For each recorded action, the analyzer command to use by widget class: a click taps, a multi
 * click double-clicks, a long click long-clicks and a swipe scrolls to the view.
 */
final class AnalyzerMaps extends HashMap<ActionType, Map<String, Class<? extends AnalyzerCommand>>>
{
    AnalyzerMaps()
    {
        put(ActionType.MouseClick, new FullAnalyzerMap(this));
        put(ActionType.MouseMultiClick, new AndroidAnalyzerMap(this));
        put(ActionType.LongMouseClick, new AndroidTextAnalyzerMap(this));
        put(ActionType.MouseSwipe, new ScrollAnalyzerMap(this));
    }
}
