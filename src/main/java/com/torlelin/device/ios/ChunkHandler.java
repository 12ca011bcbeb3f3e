/*
 * Callback that receives a single chunk to act on.
 */
package com.torlelin.device.ios;

interface ChunkHandler {
    void handle(Chunk chunk);
}
