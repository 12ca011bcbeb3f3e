package com.torlelin.device.android.minicap;

/**
 * Callback run after a transition with the revision number the device reached.
 */
interface StateRunnable {
   void run(int revNum);
}
