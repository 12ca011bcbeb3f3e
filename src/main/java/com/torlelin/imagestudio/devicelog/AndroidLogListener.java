/*
 * Forwards each batch of logcat messages from the receiver task to the owning logger, one message
 * at a time, in list order.
 */
package com.torlelin.imagestudio.devicelog;

import com.android.ddmlib.logcat.LogCatListener;
import com.android.ddmlib.logcat.LogCatMessage;

import java.util.List;

class AndroidLogListener implements LogCatListener {
    final AndroidDeviceLogger owner;

    AndroidLogListener(AndroidDeviceLogger owner) {
        this.owner = owner;
    }

    public void log(List<LogCatMessage> messages) {
        for (LogCatMessage m : messages) {
            owner.handleMessage(m);
        }
    }
}
