package com.torlelin.recorder;

/**
 * Kinds of recorded events; the names are written to and read back from recording files.
 */
public enum EventType
{
	KeyDown, KeyPress, KeyUp, MouseMoved, MouseClicked, MouseDown, MouseUp, MouseDoubleClick, MouseWheel, Swipe, Launch, Scene
}
