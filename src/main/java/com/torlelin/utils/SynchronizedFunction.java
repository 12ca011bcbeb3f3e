package com.torlelin.utils;

import java.util.function.Function;

/**
 * Applies the function while locking on the argument itself. A null argument returns null without
 * calling the function.
 */
final class SynchronizedFunction implements Function {
		
		final Function function;
		
		SynchronizedFunction(Function function) {
			this.function = function;
		}
		
		@Override
		public Object apply(Object arg) {
			if (arg == null) return null;
			synchronized (arg) {
				return function.apply(arg);
			}
		}
	}
