/*
 * Holds one value that subclasses rebuild through recreate, which receives the old value. touch
 * counts accesses, get does not, and reset rebuilds only when the count has reached threshold or
 * no value exists yet, then zeroes the count. Example: with threshold 3, two touches then reset
 * keep the value, while a third touch then reset recreates it.
 */
package com.torlelin.device.ios;

import com.torlelin.device.ios.ValeriaScreenshotSupplier.ImageRetriever;

abstract class ResettableCache<T> {
    public ResettableCache(final ImageRetriever retriever, int threshold) {
        this.retriever = retriever;
        this.threshold = threshold;
        value = null;
    }

    protected abstract T recreate(T value);

    public synchronized T touch() {
        ++accessCount;
        return value;
    }

    public synchronized T get() {
        return value;
    }

    public synchronized void reset() {
        if (accessCount >= threshold || value == null) {
            value = recreate(value);
            accessCount = 0;
        }
    }

    final ImageRetriever retriever;
    private int threshold;
    private int accessCount;
    private T value;
}
