/*
 * Pairs a reentrant lock with its creation time and owning profile. DeviceProfile keeps one per
 * output file path and drops entries older than ten minutes once its map exceeds the size cap.
 */
package com.torlelin.device.ios.profile;

import java.util.concurrent.locks.ReentrantLock;

class ProfileLock {
    private long timestamp;
    private ReentrantLock lock;
    final DeviceProfile profile;

    public ProfileLock(DeviceProfile prof) {
        this.profile = prof;
        this.timestamp = System.currentTimeMillis();
        this.lock = new ReentrantLock();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public ReentrantLock getLock() {
        return lock;
    }

    public void setLock(ReentrantLock lock) {
        this.lock = lock;
    }

}
