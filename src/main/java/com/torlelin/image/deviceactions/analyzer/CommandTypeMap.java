/*
 * Builds the two-level table behind ActionAnalyzer.actionCommandTypes. It has per-class command
 * tables for click, multi-click, long click and swipe only.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.actions.ActionType;

import java.util.HashMap;
import java.util.Map;

final class CommandTypeMap extends HashMap<ActionType, Map<String, Class<? extends  AnalyzerCommand>>>
{

    /**
     * Other action types get null from get, which callers such as findCommandElement check for.
     */
    CommandTypeMap() {
        put(ActionType.MouseClick, new  ClickClassMap(this));
        put(ActionType.MouseMultiClick, new  MultiClickClassMap(this));
        put(ActionType.LongMouseClick, new  LongClickClassMap(this));
        put(ActionType.MouseSwipe, new  ActionClassMap(this));
    }
}
