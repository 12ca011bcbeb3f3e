package com.torlelin.utils;

/**
 * Consumer form whose type parameter E lets a lambda declare the Throwable it raises.
 */
public interface ThrowingConsumer<T,E extends Throwable> {
	void accept(T s) throws E;
}
