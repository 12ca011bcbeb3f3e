package com.torlelin.image.layoutTest;

/**
 * Why a layout value could not be computed.
 */
public enum LayoutError {
	/** The element was looked for on the screen but not found. */
	NULL_ELEMENT
}
