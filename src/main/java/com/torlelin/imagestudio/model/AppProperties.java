package com.torlelin.imagestudio.model;

import com.torlelin.logging.AbstractLambdaLogger;

/**
 * The application properties read through suppliers such as BooleanPropertySupplier, and the log
 * their failures go to.
 */
final class AppProperties {
	static final AbstractLambdaLogger logger = AbstractLambdaLogger.getLogger(AppProperties.class);

	private AppProperties() {
	}
}
