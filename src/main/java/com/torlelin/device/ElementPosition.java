/*
 * Holds an element's x and y coordinates together with a value string, read through getters.
 */
package com.torlelin.device;

class ElementPosition {
	int x;
	int y;
	String value;

	ElementPosition(int x, int y, String value) {
		super();
		this.x = x;
		this.y = y;
		this.value = value;

	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public String getValue() {
		return value;
	}

}
