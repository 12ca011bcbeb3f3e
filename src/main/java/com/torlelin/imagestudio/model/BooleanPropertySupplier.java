/*
 * Supplies a boolean setting from the studio configuration, read again on each get call. When the
 * lookup throws, it logs the error and returns the fixed default.
 */
package com.torlelin.imagestudio.model;

import java.util.function.Supplier;

class BooleanPropertySupplier implements Supplier<Boolean> {
	final ProjectProperty property;
	final boolean defaultValue;

	BooleanPropertySupplier(final ProjectProperty property, final boolean defaultValue) {
		this.property = property;
		this.defaultValue = defaultValue;
	}

	@Override
	public Boolean get() {
		try {
			return StudioConfiguration.getInstance2().getBooleanProperty(property);
		} catch (final Exception e) {
			AppProperties.logger.errorLazy( () -> "An error occurred while retrieving boolean app-property '" +
					property + "'. Assuming its value=" + defaultValue,e);
			// The caller gets the default instead of the exception.
			return defaultValue;
		}
	}
}
