package com.torlelin.utils;

/**
 * Function form whose type parameter E lets a lambda declare the Throwable it raises.
 */
public interface ThrowingFunction<T, R,E extends Throwable> {
	R apply(T s);
}
