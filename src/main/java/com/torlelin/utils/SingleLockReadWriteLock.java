/*
 * Returns the same SharedLock instance from both readLock and writeLock, so reads and writes go
 * through one lock object.
 */
package com.torlelin.utils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

class SingleLockReadWriteLock implements ReadWriteLock {

    private final Lock lock = new SharedLock(this);

    @Override
    public Lock readLock() {
        return lock;
    }

    @Override
    public Lock writeLock() {
        return lock;
    }
}
