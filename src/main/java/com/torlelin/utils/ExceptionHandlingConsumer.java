/*
 * Adapts a ThrowingConsumer to Consumer: accept calls it and, on any Throwable, Errors included,
 * passes that Throwable to errorHandler through Lambdas.ofValue(...).toRunnable instead of
 * rethrowing it.
 */
package com.torlelin.utils;

import java.util.function.Consumer;

final class ExceptionHandlingConsumer implements Consumer {
		
		final ThrowingConsumer consumer;
		final Consumer errorHandler;
		
		ExceptionHandlingConsumer(ThrowingConsumer consumer,Consumer errorHandler) {
			this.consumer = consumer;
			this.errorHandler = errorHandler;
		}

		@Override
		public void accept(Object arg) {
			try {
				consumer.accept(arg);
			}
			catch (Throwable e) {
				Lambdas.ofValue(errorHandler).toRunnable(s -> s.accept(e)).run();
			}
		}
	}
