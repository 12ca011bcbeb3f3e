package com.torlelin.monitor;

import com.torlelin.device.ios.InstrumentsConnection;
import com.torlelin.device.ios.ResourceUsageSample;
import com.torlelin.utils.ThreadUtils;

/**
 * Loops until the monitor's stop field is true, fetching the device's InstrumentsConnection on
 * each pass and forwarding every non-null resource sample to the monitor's sampleSink.
 */
class LocalIosPollerThread extends Thread {
    final LocalIosDeviceMonitor monitor;

    LocalIosPollerThread(final LocalIosDeviceMonitor monitor, final String name) {
        super(name);
        this.monitor = monitor;
    }

    @Override
    public void run() {
        while (!monitor.stop) {
            try {
                final InstrumentsConnection connection =
                        InstrumentsConnection.getConnection(monitor.deviceId);
                // Collection is restarted whenever the connection reports it is not monitoring, so
                // polling resumes after it lapses.
                if (!connection.isResourceUsageMonitoring()) {
                    connection.startResourceUsageMonitoring();
                }
                final ResourceUsageSample sample = connection.takeResourceUsage();
                if (sample != null) {
                    monitor.sampleSink.onValue(sample);
                }
            } catch (Exception e) {
                LocalIosDeviceMonitor._log
                        .debug("Exception caught during LocalIosDeviceMonitorHandler poller loop", e);
            } finally {
                // Sleeping in finally makes failed passes wait too, and the interval is re-read on
                // each pass.
                ThreadUtils.sleep(monitor.pollIntervalMillis.get());
            }
        }
        // Clearing under the deviceId lock lets a later start() create a fresh poller.
        synchronized (monitor.deviceId) {
            monitor.pollerThread = null;
        }
    }
}
