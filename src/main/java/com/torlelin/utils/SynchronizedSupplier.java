package com.torlelin.utils;

import java.util.function.Supplier;

/**
 * Calls the supplier while holding the given lock. A null lock returns null without calling the
 * supplier.
 */
final class SynchronizedSupplier implements Supplier {
		
		final Object lock;
		final Supplier supplier;
		
		SynchronizedSupplier(Object lock,Supplier supplier) {
			this.lock = lock;
			this.supplier = supplier;
		}
		
		@Override
		public Object get() {
			if (lock == null) return null;
			synchronized (lock) {
				return supplier.get();
			}
		}
	}
