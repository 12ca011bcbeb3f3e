package com.torlelin.utils;

import java.util.function.Supplier;

/*
 * A holder for a deferred value that is not initialized until someone asks for it
 */

final class SupplierDeferred<T> extends AbstractDeferred<T, T, T> {
    private final Supplier<T> supplier;

    SupplierDeferred(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    public T get() {
        return this.supplier.get();
    }
}
