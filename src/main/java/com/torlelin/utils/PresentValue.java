/*
 * Wraps a value that may be present, mapping or consuming it only when it is non-null.
 */
package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;

final class PresentValue<T> extends ValueWrapper<T>
{
    PresentValue(T v)
    {
        super(v);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R> FallibleSupplier<R> mapOrDefault(Function<? super T, ? extends R> f, R defaultValue)
    {
        // A null result from f still yields a PresentValue, not the default.
        return currentValue == null ? new Absent<>(defaultValue) : new PresentValue<>(f.apply(currentValue));
    }

    @Override
    public Runnable toRunnable(Consumer<T> consumer)
    {
        return currentValue == null ? () -> {} : () -> consumer.accept(currentValue);
    }

}
