/*
 * Builds loggers by class or by name; AbstractLambdaLogger picks and holds one implementation.
 */
package com.torlelin.logging;

public interface LambdaLoggerFactory {

    AbstractLambdaLogger getLogger(Class<?> clazz);

    AbstractLambdaLogger getLogger(String name);

}
