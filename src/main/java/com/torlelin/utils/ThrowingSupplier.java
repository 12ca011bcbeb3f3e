package com.torlelin.utils;

/**
 * Supplier form whose type parameter E lets a lambda declare the Throwable it raises.
 */
public interface ThrowingSupplier<T,E extends Throwable> {
	T get() throws E;
}
