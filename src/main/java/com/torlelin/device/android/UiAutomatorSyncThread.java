/*
 * Thread that reads the device's logcat dump, filtered to the "Auto" tag, once a second until the
 * given id appears or about two seconds have passed; it only logs the outcome.
 */
package com.torlelin.device.android;

import com.torlelin.utils.ThreadUtils;

import org.apache.log4j.Logger;

public class UiAutomatorSyncThread extends Thread {
    private static Logger _log = Logger.getLogger(UiAutomatorSyncThread.class);
    AdbExecutor executor;
    String id;

    public UiAutomatorSyncThread(AdbExecutor executor, String id, String serialNumber) {
        this.executor = executor;
        this.id = id;
        this.setName("Sync uiautomator for device " + serialNumber);
    }

    @Override
    public void run() {
        String error;
        // Start time for the roughly two-second limit below.
        long t = System.currentTimeMillis();
        while (true) {
            // Reset on each poll, so a failed adb call is searched as an empty string and does not
            // match.
            error = "";
            try {
                error = executor.execute("shell", "logcat", "-d", "-s", "Auto");
            } catch (Exception e) {
                _log.warn("Can not get log message from device - " + error, e);
            }
            if (error.contains(id)) {
                _log.info("###### Found id in the log");
                break;
            } else if (System.currentTimeMillis() - t > 1999){ 
                String message = "cannot initialize " + id + " uiautomator";
                _log.warn(message);
                _log.warn("logcat automator is " + error);
                break;
            }
            ThreadUtils.sleep(1000);
        }
    }
}
