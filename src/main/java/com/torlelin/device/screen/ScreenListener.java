package com.torlelin.device.screen;

/**
 * Marker type only; the manager dispatches on which sub interface a listener implements.
 */
public interface ScreenListener
{
	// Do not add methods to this interface, add methods to a sub interface
	// instead.
}
