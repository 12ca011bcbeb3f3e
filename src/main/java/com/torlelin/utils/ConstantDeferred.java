/*
 * Returns the value given at construction on every get, so every caller and derived deferred sees
 * that same instance.
 */
package com.torlelin.utils;

/*
 * A constant deferred value
 */

final class ConstantDeferred<T> extends AbstractDeferred<T, T, T> {
    private final T value;

    ConstantDeferred(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return this.value;
    }
}
