/*
 * Tracks one device reboot as a small state machine. A new monitor starts in REBOOT_STARTED with
 * the current time, and markTimeoutPassed or markRebootEnded each move it out of that state once,
 * logging an error in any other state. The shared NEVER_REBOOTED instance has timestamp 0, so
 * isTimeoutElapsed on it is true for any timeout up to the current epoch milliseconds.
 */
package com.torlelin.device.ios;

import com.torlelin.appconfig.AppConfiguration;

import org.apache.log4j.Logger;

public class RebootMonitor {
    private static Logger _log = Logger.getLogger(RebootMonitor.class);
    public static final RebootMonitor NEVER_REBOOTED = new RebootMonitor(RebootState.NEVER_REBOOT);

    public RebootMonitor() {
        this(RebootState.REBOOT_STARTED);
    }
    private RebootMonitor(RebootState state) {
        timestamp = state == RebootState.NEVER_REBOOT ? 0 : System.currentTimeMillis();
        this.state = state;
    }
    public boolean isRebooting() { return state == RebootState.REBOOT_STARTED; }

    public boolean isTimeoutElapsed(long timeout) {
        // While REBOOT_STARTED this is false whatever the time; for example, once ended 40000 ms
        // after start, a 30000 ms timeout yields true.
        return !isRebooting() && System.currentTimeMillis() - timestamp >= timeout;
    }

    private static AppConfiguration rebootListener = null;
    public static int getRebootTimeout() {
        return 30;
    }

    void markTimeoutPassed() {
        if (isRebooting())
            state = RebootState.TIMEOUT_PASSED_AFTER_REBOOT;
        else
            _log.error("Attempt to call setRebootTimeoutPassed() over an instance which is not in state REBOOT_STARTED");
    }

    void markRebootEnded() {
        if (isRebooting())
            state = RebootState.REBOOT_ENDED;
        else
            _log.error("Attempt to call setRebootEnded() over an instance which is not in state REBOOT_STARTED");
    }

    private long timestamp;
    private RebootState state;

}
