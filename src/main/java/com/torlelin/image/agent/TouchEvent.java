package com.torlelin.image.agent;

/**
 * A multi-finger touch event passed to {@link InputEventHandler#touchStart} and
 * {@link InputEventHandler#touchEnd}.
 */
public class TouchEvent {
}
