/*
 * Base for deferred suppliers where subclasses supply only get: toRunnable defers get to a
 * ConsumeTask, mapOrDefault wraps this in a lazy MappedDeferred, while peek calls get right away
 * and returns this.
 */
package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;

/*
 * An abstract base for supplier wrappers
 */

abstract class AbstractDeferred<S, T, R> implements FallibleSupplier<R> {

    @Override
    public Runnable toRunnable(Consumer<R> consumer) {
        return new ConsumeTask(this, consumer);
    }

    @Override
    public FallibleSupplier<R> peek(Consumer<R> consumer) {
        consumer.accept(this.get());
        return this;
    }

    @Override
    public <R1> FallibleSupplier<R1> mapOrDefault(Function<? super R, ? extends R1> mapper, R1 defaultValue) {
        return new MappedDeferred<>(this, mapper, defaultValue);
    }

}
