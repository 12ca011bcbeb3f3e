/*
 * A chunk handler that also reports a size as a long.
 */
package com.torlelin.device.ios;

interface ChunkStore extends ChunkHandler {
    long getSize();
}
