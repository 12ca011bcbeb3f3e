/*
 * Watches whether the remote service still reports a UI automation connection for the owner's
 * device id, and marks the owner not alive when it does not. Every monitorIntervalSeconds it asks
 * the service once. A false answer ends monitoring at once. Thrown checks are counted, a success
 * resets the count, and the fourth failure in a row ends it. The loop also stops when
 * owner.isAlive() returns false.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.ThreadUtils;

class InstrumentsMonitorThread extends Thread {
    final IosInstrumentsConnection owner;

    InstrumentsMonitorThread(IosInstrumentsConnection device, String name) {
        super(name);
        owner = device;
    }

    @Override
    public void run() {
        boolean runningMonitor = true;
        int checkErrorCount = 0;
        while (runningMonitor) {
            // Starts as true, so a check that throws is not treated as a false status. In that
            // case only the error counter can end the loop.
            boolean status = true;
            try {
                status = owner.iosService.isUiAutomationConnectionAvailable(owner.deviceId);
                if (!status) {
                    IosInstrumentsConnection._log.info("Connection status: " + status);
                }
                checkErrorCount = 0;

            } catch (Exception e) {
                checkErrorCount++;
                IosInstrumentsConnection._log.warn("Cannot check if connection ios ui automation is alive, try " + checkErrorCount);
                // "> 3" means four failures in a row. Counts 1 to 3 are only logged, and count 4
                // marks the owner dead and ends monitoring.
                if (checkErrorCount > 3) {
                    owner.setAlive(false);
                    runningMonitor = false;
                }
            }
            if (!status) {
                owner.setAlive(false);
                runningMonitor = false;
            }
            if (!owner.isAlive()) {
                runningMonitor = false;
            }
            try {
                // The sleep also runs on the pass that ends the loop, so the thread exits one
                // interval after that decision. An exception from the sleep is only logged, and
                // the loop condition decides what happens next.
                ThreadUtils.sleep(IosInstrumentsConnection.monitorIntervalSeconds * 1000);
            } catch (Exception e) {
                IosInstrumentsConnection._log.info("Monitor alive sleep was interrupted");
            }
        }
    }
}
