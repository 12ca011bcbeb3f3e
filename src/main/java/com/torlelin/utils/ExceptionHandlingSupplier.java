/*
 * Adapts a ThrowingSupplier to Supplier: get returns the delegate's value or, if it throws any
 * Throwable, the result of applying fallback to that Throwable via
 * Lambdas.ofValue(...).map(...).get().
 */
package com.torlelin.utils;

import java.util.function.Function;
import java.util.function.Supplier;

final class ExceptionHandlingSupplier implements Supplier {
		
		final ThrowingSupplier delegate;
		final Function fallback;
		
		ExceptionHandlingSupplier(ThrowingSupplier delegate,Function fallback) {
			this.delegate = delegate;
			this.fallback = fallback;
		}
		
		@Override
		public Object get() {
			try {
				return delegate.get();
			}
			catch (Throwable e) {
				return Lambdas.ofValue(fallback).map(s -> s.apply(e)).get();
			}
		}
	}
