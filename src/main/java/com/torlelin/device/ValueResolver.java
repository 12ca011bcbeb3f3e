/*
 * Strategy that reads an attribute of an element from a device as a string.
 */
package com.torlelin.device;

interface ValueResolver {

	public String resolveValue(Device device, String attribute);
}
