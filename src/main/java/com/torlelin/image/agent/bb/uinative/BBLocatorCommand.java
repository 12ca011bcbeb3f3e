package com.torlelin.image.agent.bb.uinative;

/**
 * Element command sent to the device as JSON: the locator (method, value, index) and the
 * operation to run on the element found, with its new value where the operation takes one.
 */
public class BBLocatorCommand {
	public String operation;
	public String method;
	public String value;
	public int index;
	public String newValue;
}
