package com.torlelin.utils;

import java.util.function.Function;

/*
 * A holder for a deferred value that is not initialized until someone asks for it
 */

class MappedDeferred<S, T, R> extends AbstractDeferred<S, T, R> {
    private final FallibleSupplier<T> source;
    private final Function<? super T, ? extends R> mapper;
    private final R defaultValue;

    MappedDeferred(FallibleSupplier<T> deferred, Function<? super T, ? extends R> mapper, R defaultValue) {
        this.source = deferred;
        this.mapper = mapper;
        this.defaultValue = defaultValue;
    }

    @Override
    public R get() {
        T value = source.get();
        // A null source value yields the default without calling the mapper; the mapper's own
        // result, null included, is returned as is.
        if (value == null) {
            return defaultValue;
        }

        return mapper.apply(value);
    }
}
