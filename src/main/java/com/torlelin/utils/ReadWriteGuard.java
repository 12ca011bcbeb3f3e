package com.torlelin.utils;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Runs functions under a shared read/write lock. Locks taken directly with the lock methods here
 * must be released by the caller.
 */
public class ReadWriteGuard {
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Readers run concurrently with each other but never alongside a writer.
     */
    public <T, R> R readFunction(Function<T, R> function,
                                        T obj) {
        return Lambdas.getLocked(
            lock.readLock(),
                () -> function.apply(obj)
        );
    }

    public <T, R, U> R readBiFunction(BiFunction<T, U, R> function,
                                        T obj, U arg) {
        return Lambdas.getLocked(
            lock.readLock(),
                () -> function.apply(obj, arg)
        );
    }

    public <T, R, U, V> R readTriFunction(TriFunction<T, U, V, R> function,
                                 T obj, U arg1, V arg2) {
        return Lambdas.getLocked(
                lock.readLock(),
                () -> function.apply(obj, arg1, arg2)
        );
    }

    public void readLock() {
        lock.readLock().lock();
    }

    public void readUnlock() {
        lock.readLock().unlock();
    }

    /**
     * Writers run exclusively against all readers and other writers.
     */
    public <T, R, U> R writeBiFunction(BiFunction<T, U, R> function,
                                       T obj, U arg) {
        return Lambdas.getLocked(
                lock.writeLock(),
                () -> function.apply(obj, arg)
        );
    }

    public <T, R, U, V> R writeTriFunction(TriFunction<T, U, V, R> function,
                                          T obj, U arg1, V arg2) {
        return Lambdas.getLocked(
                lock.writeLock(),
                () -> function.apply(obj, arg1, arg2)
        );
    }

    public void writeLock() {
        lock.writeLock().lock();
    }

    public void writeUnlock() {
        lock.writeLock().unlock();
    }
}
