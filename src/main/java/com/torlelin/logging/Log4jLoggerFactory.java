/*
 * Wraps the log4j Logger for a class, or for a name, in a new ErrorStreamDrainer on each call.
 */
package com.torlelin.logging;

import org.apache.log4j.Logger;

/**
 * Log4j-based LambdaLogger factory
 */
public class Log4jLoggerFactory implements LambdaLoggerFactory {
	@Override
	public AbstractLambdaLogger getLogger(Class<?> clazz) {
		return new ErrorStreamDrainer(Logger.getLogger(clazz));
	}

	@Override
	public AbstractLambdaLogger getLogger(String clazz) {
		return new ErrorStreamDrainer(Logger.getLogger(clazz));
	}
}
