/*
 * Exposes one unit of data as a byte array for chunk handlers.
 */
package com.torlelin.device.ios;

interface Chunk {
    byte[] getBytes();
}
