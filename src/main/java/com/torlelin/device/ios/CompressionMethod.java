package com.torlelin.device.ios;

/**
 * How the Valeria screen server compresses the frames it sends; the ordinal is the code on the
 * wire.
 */
public enum CompressionMethod {
   NO_COMPRESSION, ZIP, JPEG, JPEG_DONT_CACHE
}
