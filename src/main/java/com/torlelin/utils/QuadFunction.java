package com.torlelin.utils;

/**
 * Four-argument counterpart of BiFunction, used by LockedValue.
 */
public interface QuadFunction<T, U, V, W, R> {
    R apply(T t, U u, V v, W w);
}
