package com.torlelin.image.deviceactions;

/**
 * Holds the name of the Home button.
 * Used in AggregatedActionBuilder only
 * 
 */
class HomeButtonRef {
	/**
	 * Compared against the button's string form to detect a double Home press.
	 */
	public final String name;
	final AggregatedActionBuilder builder;

	HomeButtonRef(AggregatedActionBuilder builder) {
		this.builder = builder;
		name = "Home";
	}
}
