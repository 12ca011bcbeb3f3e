package com.torlelin.image.layoutTest;

/**
 * Thrown when an edge of a layout element can not be computed.
 */
public class LayoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public LayoutException(LayoutError error) {
		super(error.name());
	}
}
