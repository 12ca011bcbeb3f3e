package com.torlelin.utils;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Byte buffer view whose reads take a lock supplied by the subclass; the backing array may be
 * longer than length().
 */
abstract class LockedBuffer {
    protected ByteArrayBuffer buffer;

    protected LockedBuffer(ByteArrayBuffer buffer) {
        this.buffer = buffer;
    }

    protected abstract int length();

    protected abstract void readLock();
    protected abstract void readUnlock();

    public boolean isEmpty() {
        // Not locked itself; the caller's read lock covers it in endsWithByte.
        return length() <= 0;
    }

    @Override
    public String toString() {
        try {
            readLock();
            // Decodes with the platform default charset.
            return new String(buffer.buffer(), 0, length());
        } finally {
            readUnlock();
        }
    }

    public boolean endsWithByte(byte b) {
        try {
            readLock();
            return !isEmpty() && buffer.buffer()[length() - 1] == b;
        } finally {
            readUnlock();
        }
    }
}
