package com.torlelin.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Fixed-length view of a backing array. Later appends past snapshotLength do not change it, so it
 * needs no locking.
 */
public class SnapshotBuffer extends LockedBuffer {
    private final int snapshotLength;

    protected SnapshotBuffer(ByteArrayBuffer buffer, int snapshotLength) {
        super(buffer);
        this.snapshotLength = snapshotLength;
    }

    @Override
    protected void readLock() {
        // Nothing to do
    }

    @Override
    protected void readUnlock() {
        // Nothing to do
    }

    @Override
    public int length() {
        return snapshotLength;
    }

    public InputStreamReader getInputStreamReader() {
        return new InputStreamReader(getInputStream());
    }

    public ByteArrayInputStream getInputStream() {
        return new ByteArrayInputStream(
                buffer.buffer(),
                0,
                length());
    }
}
