package com.torlelin.image.deviceactions.actions;

/**
 * Tags actions that carry data but perform no device operation.
 */
public interface ActionMarker {
	// marker interface
}
