package com.torlelin.device.android.minicap;

/**
 * Callback keyed by device name instead of client.
 */
interface NamedProcessor {
   /** Parameterized by _device-name_ */
   void process(String device, int revNum);
}
