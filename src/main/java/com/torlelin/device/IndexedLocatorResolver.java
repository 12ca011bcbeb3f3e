/*
 * Resolves an attribute by running the device script for a locator and element index, with a 10000
 * ms timeout.
 */
package com.torlelin.device;

final class IndexedLocatorResolver implements ValueResolver {
	final String locator;
	final int index;

	IndexedLocatorResolver(String locator, int index) {
		this.locator = locator;
		this.index = index;
	}

	@Override
	public String resolveValue(Device device, String attribute) {
		return device.executeScript(locator, index, attribute, 10000);
	}

}
