package com.torlelin.device.android.minicap;

/** Callback run for a MinicapClient with the revision number of the reached device-state. */
interface DeviceProcessor {
   /**
    * Receives the client and the revision number of the state reached.
    */
   void process(MinicapClient client, int revNum);
}
