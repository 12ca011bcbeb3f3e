/*
 * Function taking three arguments of types T, U and V and returning R.
 */
package com.torlelin.utils;

public interface TriFunction<T, U, V, R> {
    public R apply(T t, U u, V v);
}
