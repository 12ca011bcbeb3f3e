/*
 * Receives log lines from the native library and forwards them to a dedicated logger. As a thread,
 * it only sleeps in hour-long steps until an exception ends it.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.ThreadUtils;

import com.sun.jna.Pointer;

import org.apache.log4j.Logger;

public class NativeLogThread extends Thread implements ExperideviceLibrary.log_message {

    private static Logger _log = Logger.getLogger("com.torlelin.device.ios.IphoneUtils.MyLoggerFromNative");

    @Override
    public void apply(int param1, Pointer msg) {
        if (msg != null && msg != Pointer.NULL) {
            String msgStr = msg.getString(0);
            // Level 0 is logged as an error, 1 as info, and anything else as debug. This mapping
            // differs from the one in InstrumentsMessageListener.
            if (param1 == 0) {
                _log.error(msgStr);
            } else if (param1 == 1) {
                _log.info(msgStr);
            } else {
                _log.debug(msgStr);
            }
        }
    }

    public void run() {
        _log.info("MyLoggerFromNative started");
        try {
            // The loop has no exit condition. The thread stops only when ThreadUtils.sleep throws.
            while (true) {
                ThreadUtils.sleep(60 * 60 * 1000);
            }
        } catch (Exception e) {
            _log.info("MyLoggerFromNative exiting");
        }
    }
}
