/*
 * Supplier with chainable steps built on the abstract mapOrDefault, toRunnable and peek. map and
 * tryMap pass a null default, and tryMapOrDefault wraps the function in a FallbackFunction so that
 * a throw yields defaultValue.
 */
package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public interface FallibleSupplier<T> extends Supplier<T> {
	<R> FallibleSupplier<R> mapOrDefault(Function<? super T,? extends R> function,R defaultValue);
	
	default <R> FallibleSupplier<R> map(Function<? super T, ? extends R>  function) {
		return mapOrDefault(function,null);
	}
	
	default <R,E extends Throwable> FallibleSupplier<R> tryMapOrDefault(ThrowingFunction<? super T,? extends R,E> function,R defaultValue) {
		// The default is passed twice: FallbackFunction returns it on a throw, and mapOrDefault
		// also receives it.
		return mapOrDefault(new FallbackFunction(this,function,defaultValue),defaultValue);
	}
	
	default <R,E extends Throwable> FallibleSupplier<R> tryMap(ThrowingFunction<? super T,? extends R,E> function) {
		return tryMapOrDefault(function,null);
	}
	
	Runnable toRunnable(Consumer<T> consumer);
	
	default void consume(Consumer<T> consumer) {
		toRunnable(consumer).run();
	};
	
	FallibleSupplier<T> peek(Consumer<T> consumer);
	
	default FallibleSupplier<T> andRun(Runnable runnable) {
		runnable.run();
		return this;
	}
}
