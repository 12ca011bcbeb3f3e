package com.torlelin.device.instrumentation.ios;

/**
 * The word size of a Mach-O object: 32 or 64 bits, as its magic number tells.
 */
public enum PackageInfo {
   OBJ32, OBJ64
}
