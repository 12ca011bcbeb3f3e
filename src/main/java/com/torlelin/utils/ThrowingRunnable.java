package com.torlelin.utils;

/**
 * Runnable form whose type parameter E lets a lambda declare the Throwable it raises.
 */
public interface ThrowingRunnable<E extends Throwable> {
	 void run() throws E;
}
