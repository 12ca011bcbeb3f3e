/*
 * Returns a new ConsoleLog on each call, named by the class's fully qualified name or by the given
 * string.
 */
package com.torlelin.logging;

/**
 * Logger factory printing to the console
 */
public class SimpleLoggerFactory implements LambdaLoggerFactory {
	@Override
	public AbstractLambdaLogger getLogger(Class<?> clazz) {
		return new ConsoleLog(clazz.getName());
	}

	@Override
	public AbstractLambdaLogger getLogger(String clazz) {
		return new ConsoleLog(clazz);
	}
}
