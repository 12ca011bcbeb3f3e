package com.torlelin.recorder;

/**
 * What a recorded action does, and so which script command it becomes.
 */
public enum ActionTarget {
    CLICK, CLICK_COOR, DRAG, SWIPE, PINCH, SEND_TEXT, SET_TITLE, LAUNCH, ANALYZE, DEVICE_ACTION
}
