/*
 * Thread that launches a uiautomator adb command, waits half a second, then checks whether the
 * package's process is running. If it is not, it drops the command's last argument and runs it
 * once more, setting failed when that output contains "Exception". Any other error, except a user
 * stop or a socket timeout, also sets the public failed flag, which callers read after the thread
 * ends.
 */
package com.torlelin.device.android;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ThreadUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class UiAutomatorRunner extends Thread {
    public static final String EXCEPTION_TEXT = "Exception";
    private static Logger _log = Logger.getLogger(UiAutomatorRunner.class);
    private static long TIMEOUT_MS = 50 * 1000;
    private final String packageName;
    public boolean failed = false;
    String fullName = null;
    AdbExecutor executor;
    private ArrayList<String> command;
    private final DeviceBase device;

    public UiAutomatorRunner(AdbExecutor executor, ArrayList<String> command, DeviceBase device, String packageName) {
        this.command = command;
        this.executor = executor;
        this.device = device;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        try {
        	StringBuffer buffer = new StringBuffer();
        	// Builds a space-separated command line only for the log, so it ends with a trailing
        	// space.
        	for (String string2 : command) {
				buffer.append(string2);
				buffer.append(" ");
			}
        	_log.info("Execute: " + buffer.toString());

            _log.info("uiautomatorDebug: try to run uiautomator adb command" + command);
            String result = executor.executeWithTimeout(0, command.toArray(new String[0]));
            if (result != null) {
                _log.info("result of running uiautomator: " + result);
            }
            ThreadUtils.sleep(500);
            if (!AndroidDeviceUtils.isProcessRunning(executor, packageName, device)){       // Process is not running as expected
                // This changes the caller's own list. For example [..., "-e", "x", "last"] loses
                // "last", and the shortened list is kept after the thread ends.
                command.remove(command.size()-1);                   // Drop the last argument and retry
                ThreadUtils.sleep(500);                             // Sleep for short amount of time
                result = executor.executeWithTimeout(0, command.toArray(new String[0]));
                if (result != null) {
                    _log.info("result of re-running uiautomator: " + result);
                    if (result.contains(EXCEPTION_TEXT)) {
                        failed = true;
                    }
                }
            } else {
                _log.info("uiautomatorDebug: background uiautomator adb command success in device" + fullName);
            }
            _log.trace(result);
        } catch (InternalException e) {
            // A stop requested by the user is not counted as a failure.
            if (!e.getCauseId().equals(InternalException.STOP_BY_USER)) {
                _log.error("could not start ui automation" + e.getMessage(), e);
                failed = true;
            }
        } catch (Exception e) {
            // Only exceptions caused by SocketTimeoutException are logged as warnings without
            // setting failed.
            if (e.getCause() instanceof SocketTimeoutException) {
                _log.warn("automator launcher was  timed-out: " + e.getMessage());
            } else {
                _log.error("could not start ui automation" + e.getMessage(), e);
                failed = true;
            }
        }
    }
}
