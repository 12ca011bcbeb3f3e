/*
 * Adapts a ThrowingRunnable to Runnable: run calls it and, on any Throwable, Errors included,
 * passes that Throwable to errorHandler through Lambdas.ofValue(...).toRunnable instead of
 * rethrowing it.
 */
package com.torlelin.utils;

import java.util.function.Consumer;

final class ExceptionHandlingRunnable implements Runnable {
		
		final ThrowingRunnable runnable;
		final Consumer errorHandler;
		
		ExceptionHandlingRunnable(ThrowingRunnable runnable,Consumer errorHandler) {
			this.runnable =  runnable;
			this.errorHandler = errorHandler;
		}

		@Override
		public void run() {
			try {
				runnable.run();
			}
			catch (Throwable e) {
				Lambdas.ofValue(errorHandler).toRunnable(s -> s.accept(e)).run();
			}
		}
	}
