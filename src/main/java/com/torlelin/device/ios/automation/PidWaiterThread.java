/*
 * Watches, on its own thread, the output of the runner copy that isReady starts, and reports
 * through the shared LaunchState. It stops when it sees the pid line or when the poller sets
 * STOP_SCANNING. An I/O error sets STOP_SCANNING so the poller stops too.
 */
package com.torlelin.device.ios.automation;

import com.torlelin.utils.ThreadUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicReference;

class PidWaiterThread extends Thread {
    final Process process;
    final AtomicReference<LaunchState> state;
    final LocalIosXcAutomationImpl owner;

    PidWaiterThread(LocalIosXcAutomationImpl owner, final String name, final Process process, final AtomicReference<LaunchState> state) {
        super(name);
        this.owner = owner;
        this.process = process;
        this.state = state;
    }

    @Override
    public void run() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
            // readLine blocks, so STOP_SCANNING is only noticed between lines; at end of stream
            // readLine returns null, which is skipped and re-polled every 250 ms.
            while (this.state.get() != LaunchState.STOP_SCANNING) {
                String line = reader.readLine();
                if (line != null && line.startsWith("Terminating as soon as pid obtained")) {
                    this.state.set(LaunchState.LAUNCHED_SUCCESSFULLY);
                    break;
                }
                ThreadUtils.sleep(250);
            }
        } catch (IOException t) {
            this.state.set(LaunchState.STOP_SCANNING);
            XcAutomationDevice._log.error("An I/O exception occurred while reading the output of xcuitest_runner launched again", t);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable t) {
                // do nothing;
            }
        }
    }
}
