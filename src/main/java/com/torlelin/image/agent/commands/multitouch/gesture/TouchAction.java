package com.torlelin.image.agent.commands.multitouch.gesture;

/**
 * What a gesture event does with its finger.
 */
public enum TouchAction {
    TOUCH_DOWN,
    TOUCH_MOVE,
    TOUCH_UP,
    /**
     * A touch down and touch up at the same point.
     */
    CLICK,
    /**
     * A pause of the finger, see WaitEvent.
     */
    WAIT
}
