/*
 * Locator kinds, each tied to a name string. equalsIgnoreCase compares against that string, so
 * "partial_text" matches PARTIAL_TEXT and "cssselectorall" matches CSS_SELECTOR_ALL.
 */
package com.torlelin.device;

public enum LocatorType {
	CSS_SELECTOR("cssSelector"), ID("id"), CSS("css"), XPATH("xpath"), NAME("name"), DUMP("dump"), COORDINATE(
			"coordinate"), ACTIVE("active"), CSS_AND_LOCATION("cssAndLocation"), CSS_AND_LOCATION_FORCED(
					"cssAndLocationForced"), PARTIAL_TEXT("partial_text"), TEXT("text"), CSS_SELECTOR_ALL(
							"cssSelectorAll");

	private final String name;

	LocatorType(String name) {
		this.name = name;
	}

	public boolean equalsIgnoreCase(String otherName) {
		return this.name.toLowerCase().equalsIgnoreCase(otherName.toLowerCase());
	}
}
