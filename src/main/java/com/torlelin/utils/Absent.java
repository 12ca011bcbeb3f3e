package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;

/*
 * A deferred value that is never present
 */

final class Absent<T> extends ValueWrapper<T> {
    Absent(T defaultValue) {
        super(defaultValue);
    }

    /**
     * Absence carries through the chain, with newDefault replacing the old default.
     */
    @Override
    public <R> FallibleSupplier<R> mapOrDefault(Function<? super T, ? extends R> mapper, R newDefault) {
        // The mapper is never applied
        return new Absent<>(newDefault);
    }

    @Override
    public Runnable toRunnable(Consumer<T> consumer) {
        // Does nothing
        return () -> {
        };
    }
}
