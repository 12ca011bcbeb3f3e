/*
 * Reads the runner's merged output on its own thread and turns marker lines into flags that
 * startRunnerProcess polls. Blank lines are skipped and every other line is debug-logged. Before
 * the start marker appears, security and lock errors set signatureError and deviceLocked. The exit
 * marker closes the owning session and sets exited, which stops the poller's wait.
 */
package com.torlelin.device.ios.automation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class RunnerOutputReader extends Thread
{
    private final InputStream stream;
    BufferedReader reader;
    /**
     * Checked only between lines, so stopReading takes effect after the next line or at end of
     * stream.
     */
    private boolean stopped = false;
    public boolean testStarted = false;
    private volatile boolean exited = false;
    public volatile boolean signatureError = false;
    public volatile boolean deviceLocked = false;
    final LocalIosXcAutomationImpl owner;
    
    public RunnerOutputReader(LocalIosXcAutomationImpl owner, InputStream rawStream)
    {
        super();
        this.stream = rawStream;
        this.owner = owner;
    }
    
    public void stopReading()
    {
        this.stopped = true;
    }
    
    public boolean hasExited() {
        return this.exited;
    }
    
    @Override
    public void run() {
        this.reader = new BufferedReader(new InputStreamReader(this.stream));
        String line;

        // Also ends at end of stream or on a read error, which readLineSafely turns into null;
        // neither sets exited, so startRunnerProcess keeps waiting until its own timeout.
        while (!this.stopped && (line = this.readLineSafely()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }

            XcAutomationDevice._log.debug("Device id: " + this.owner.deviceId + " xcrunner msg: " + line);

            if (line.contains("~~~EXITING~~~")) {
                XcAutomationDevice._log.error("xcrunner exited. Closing connection.");
                this.owner.close();
                // Set after close, so the poller sees exited only once the session is already
                // marked not alive; the error flags come from earlier lines and are volatile, so
                // they are visible by then.
                this.exited = true;
                break;
            }

            if (!this.testStarted) {
                if (line.contains("_XCT_testCase:method:didFinishActivity:") || line.contains("~~~STARTED~~~")) {
                    this.testStarted = true;
                }
                if (line.contains("ERROR: Security")) {
                    XcAutomationDevice._log.error("Paltiel probably has invalid or expired signature.");
                    this.signatureError = true;
                }
                if (line.contains("ERROR: Locked")) {
                    XcAutomationDevice._log.error("Cannot start device control since the device is locked. Please unlock the device and reconnect it.");
                    this.deviceLocked = true;
                }
            }
        }
    }
    
    private String readLineSafely() {
        String line;
        try {
            line = this.reader.readLine();
        } catch (IOException e) {
            XcAutomationDevice._log.error("Could not read line from input stream", e);
            line = null;
        }
        return line;
    }
}
