package com.torlelin.utils;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Wraps one fixed reference; the functions passed in change its state under the right lock.
 */
public class LockedValue<T> {
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * The reference itself never changes, and the lock only guards access made through this class.
     */
    private final T value;

    public LockedValue(T value) {
        this.value = value;
    }

    public <R> R readWith(Function<T, R> function) {
        return Lambdas.getLocked(
            lock.readLock(),
                () -> function.apply(value)
        );
    }

    public <R, U> R readWithArg(BiFunction<T, U, R> function, U arg) {
        return Lambdas.getLocked(
            lock.readLock(),
                () -> function.apply(value, arg)
        );
    }

    public <R, U, V> R readWithArgs(TriFunction<T, U, V, R> function, U arg1, V arg2){
        return Lambdas.getLocked(
                lock.readLock(),
                () -> function.apply(value, arg1, arg2)
        );
    }

    /**
     * Write variants hold the exclusive lock, so readers see either the whole change or none of
     * it.
     */
    public <R, U> R writeWithArg(BiFunction<T, U, R> function, U arg) {
        return Lambdas.getLocked(
                lock.writeLock(),
                () -> function.apply(value, arg)
        );
    }

    public <R, U, V> R writeWithArgs(TriFunction<T, U, V, R> function, U arg1, V arg2) {
        return Lambdas.getLocked(
                lock.writeLock(),
                () -> function.apply(value, arg1, arg2)
        );
    }

    public <R, U, V, W> R writeWithFunction(QuadFunction<T, U, V, W, R> function,
                                            U arg1, V arg2, W arg3) {
        return Lambdas.getLocked(
                lock.writeLock(),
                () -> function.apply(value, arg1, arg2, arg3)
        );
    }

    public void writeLock() {
        lock.writeLock().lock();
    }

    public void writeUnlock() {
        lock.writeLock().unlock();
    }
}
