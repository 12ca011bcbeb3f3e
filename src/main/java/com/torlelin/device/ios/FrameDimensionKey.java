/*
 * Keeps a raw size, width and height in a commons-lang Triple that supplies equality and hashing,
 * and writes them out as 12 bytes for the Chunk interface.
 */
package com.torlelin.device.ios;

import org.apache.commons.lang3.tuple.Triple;

class FrameDimensionKey implements Chunk {
    final Triple<Integer, Integer, Integer> triple;

    FrameDimensionKey(final int rawSize, final int width, final int height) {
        this.triple = Triple.of(rawSize, width, height);
    }

    @Override
    public int hashCode() {
        return triple.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        // Only another FrameDimensionKey can match, so a FrameSizeKey holding the same three
        // values is not equal.
        return (o instanceof FrameDimensionKey)
                && triple.equals(((FrameDimensionKey) o).triple);
    }

    @Override
    public byte[] getBytes() {
        final byte[] result = new byte[12];
        ValeriaScreenshotSupplier.putIntBytes(triple.getLeft(), 0, result);
        ValeriaScreenshotSupplier.putIntBytes(triple.getMiddle(), 4, result);
        ValeriaScreenshotSupplier.putIntBytes(triple.getRight(), 8, result);
        return result;
    }

    @Override
    public String toString() {
        // Triple fills the format with left, middle and right in order, e.g. rawSize 4096 at 32x32
        // gives hash=4096 [32x32].
        return triple.toString("hash=%d [%dx%d]");
    }

}
