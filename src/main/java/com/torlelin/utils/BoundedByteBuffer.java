package com.torlelin.utils;

import com.torlelin.logging.AbstractLambdaLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.SneakyThrows;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Growable output buffer shared by the pump threads and session readers, guarded by a fair
 * read/write lock.
 */
public class BoundedByteBuffer extends LockedBuffer {
    private static final AbstractLambdaLogger logger =
            AbstractLambdaLogger.getLogger(BoundedByteBuffer.class);
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
    private final int maxCapacity;
    /**
     * 0 keeps the content, -1 drops everything, a positive value drops that many leading bytes on
     * the next consumeSnapshot.
     */
    private int trimOffset = 0;
    private boolean capacityWarned = false;

    protected BoundedByteBuffer(int maxCapacity) {
        super(newBackingBuffer());
        this.maxCapacity = maxCapacity;
    }

    void writeLock() {
        lock.writeLock().lock();
    }

    void writeUnlock() {
        lock.writeLock().unlock();
    }

    @Override
    public void readLock() {
        lock.readLock().lock();
    }

    @Override
    public void readUnlock() {
        lock.readLock().unlock();
    }

    // On the next snapshot the whole content is dropped
    public void discardAll() {
        try {
            writeLock();
            trimOffset = -1;
        } finally {
            writeUnlock();
        }
    }

    /**
     * Clamped to the current length, e.g. 500 on a 300-byte buffer keeps nothing.
     */
    public void discardBytes(int offset) {
        try {
            writeLock();
            trimOffset = Math.min(offset, buffer.length());
        } finally {
            writeUnlock();
        }
    }

    /**
     * Returns a view of the current bytes, then applies any pending trim by swapping in a new
     * backing array. The snapshot keeps the old array, so it is not changed by the trim.
     */
    SnapshotBuffer consumeSnapshot() {
        try {
            readLock();
            int length = length();
            SnapshotBuffer snapshot =
                    new SnapshotBuffer(buffer, length);
            if (trimOffset != 0) {
                ByteArrayBuffer tmp = newBackingBuffer();
                int offset = trimOffset;
                try {
                    // Called while the read lock is held; the write lock is then taken on top of
                    // it.
                    writeLock();
                    trimOffset = 0;
                    if (offset > 0) {
                        // Keeps the bytes after the offset, e.g. offset 100 of 300 keeps 200
                        // bytes.
                        tmp.append(buffer.buffer(), offset,
                                Math.max(length - offset, 0));
                    }
                    buffer = tmp;
                    capacityWarned = false;
                } finally {
                    writeUnlock();
                }
            }
            return snapshot;
        } finally {
            readUnlock();
        }
    }

    private static ByteArrayBuffer newBackingBuffer() {
        return new ByteArrayBuffer(65536);
    }

    @Override
    protected int length() {
        return buffer.length();
    }

    @SneakyThrows
    public void write(OutputStream out) {
        try {
            readLock();
            out.write(buffer.buffer(), 0, length());
        } finally {
            readUnlock();
        }
    }

    @SneakyThrows
    public int readFrom(InputStream in, int size) {
        try {
            writeLock();
            int readBytes;
            int currentLen = length();
            // Bulk reads only fill the space already allocated; once it is full, single-byte
            // appends go through append, where the maxCapacity check applies.
            int writeLen = Math.min(size, buffer.capacity() - currentLen);

            if (writeLen > 1) {
                readBytes = in.read(buffer.buffer(), currentLen, writeLen);
                if (readBytes >= 0) {
                    buffer.setLength(currentLen + readBytes);
                }
            } else {
                readBytes = in.read();
                if (readBytes >= 0) {
                    append(readBytes);
                }
            }

            return readBytes;
        } finally {
            writeUnlock();
        }
    }

    public int getRemainingCapacity() {
        try {
            readLock();
            return buffer.capacity() - length();
        } finally {
            readUnlock();
        }
    }

    public SnapshotBuffer snapshot() {
        try {
            readLock();
            return new SnapshotBuffer(buffer, length());
        } finally {
            readUnlock();
        }
    }

    private void append(int b) {
        // Growth stops once the allocated capacity reaches maxCapacity, for example 131072 for a
        // default session; later bytes are dropped and a warning is logged once per trim.
        if (buffer.capacity() < maxCapacity) {
            buffer.append(b);
        } else {
            if (!capacityWarned) {
                logger.warn("There is no more capacity to absorb new bytes in " +
                        "ProtectedByteArrayBuffer");
                capacityWarned = true;
            }
        }
    }
}
