/*
 * Base for FallibleSupplier values holding one current value; peek passes that value, even null,
 * to the consumer and returns this for chaining.
 */
package com.torlelin.utils;

import java.util.function.Consumer;

abstract class ValueWrapper<T> implements FallibleSupplier<T>
{
    protected T currentValue;

    protected ValueWrapper(T v)
    {
        currentValue = v;
    }

    @Override
    public T get()
    {
        return currentValue;
    }

    @Override
    public FallibleSupplier<T> peek(Consumer<T> consumer)
    {
        consumer.accept(currentValue);
        return this;
    }

}
