/*
 * Background thread that, every 314 ms until the cache's clearing flag is set, re-estimates the
 * mean entry size from totalSize and size() and lowers the cache's capacity so the estimated total
 * stays within a byte budget. The result is clamped to maxSize, and the capacity is never set
 * below the current number of entries. Changes are made under the cache lock and logged.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.ThreadUtils;

import java.util.concurrent.atomic.AtomicInteger;

class CacheCapacityAdjuster extends Thread {
    final MruHashCache cache;
    final long budget;

    CacheCapacityAdjuster(MruHashCache cache, String str, long budget) {
        super(str);
        this.cache = cache;
        this.budget = budget;
    }

    @Override
    public void run() {
        double averageFileSize = 0.0d;
        while (!this.cache.clearing.get()) {
            ThreadUtils.sleep(314L);
            // Skipped while the cache is empty, which avoids dividing by zero. The average below
            // keeps 0.9 of the old value. Because it starts at zero, the first tick yields one
            // tenth of the true mean, so early estimates run low and allow more entries.
            if (this.cache.size() > 0) {
                // moving average of the entry size
                averageFileSize = (averageFileSize * 0.9d) + (((double) this.cache.totalSize.get() / this.cache.size()) * 0.09999999999999998d);
                if (averageFileSize > 0.0d) {
                    double fittingEntries = this.budget / averageFileSize;
                    // Example: a budget of 1000 and a mean of 100 give 10 entries, and with
                    // maxSize 50 the new capacity is 10.
                    int newCapacity = fittingEntries < ((double) this.cache.maxSize) ? (int) fittingEntries : this.cache.maxSize;
                    // When the budget fits maxSize entries or more, the capacity is left as it is.
                    if (newCapacity < this.cache.maxSize) {
                        int currentCapacity = this.cache.capacity.get();
                        int reportedChange = -1;
                        this.cache.lock.lock();
                        try {
                            // The capacity is held at the current size rather than forcing
                            // eviction; for example, 10 fitting entries with 12 held gives 12.
                            if (newCapacity < this.cache.size()) {
                                reportedChange = this.cache.size();
                                this.cache.capacity.set(reportedChange);
                            } else if (currentCapacity != newCapacity) {
                                AtomicInteger capacity = this.cache.capacity;
                                reportedChange = newCapacity;
                                capacity.set(newCapacity);
                            }
                        } finally {
                            this.cache.lock.unlock();
                        }
                        if (reportedChange >= 0 && currentCapacity != reportedChange) {
                            MruHashCache.log.info("Cache capacity has been changed from " + currentCapacity + " to " + reportedChange);
                        }
                    }
                }
            }
        }
    }
}
