/*
 * Runs iOS resource monitoring through a local InstrumentsConnection. start() begins collection on
 * the connection, pushes one immediate sample to the sink, then launches a LocalIosPollerThread
 * that keeps feeding samples, and stop() ends collection on the connection. The deviceId string is
 * the lock shared with the poller, which clears pollerThread on exit so a later start() can launch
 * a new one.
 */
package com.torlelin.monitor;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.ValueListener;
import com.torlelin.device.ios.InstrumentsConnection;
import com.torlelin.device.ios.DeviceUtils;
import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.ResourceUsageSample;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class LocalIosDeviceMonitor extends AbstractIosMonitor {
    static final Logger _log = Logger.getLogger(LocalIosDeviceMonitor.class);



    public LocalIosDeviceMonitor(final String deviceId, final ValueListener sampleSink, final AtomicLong pollIntervalMillis) {
        super(deviceId, sampleSink, pollIntervalMillis);
    }

    /**
     * Returns false only when ios.monitoring.enable resolves to "false" (its default) and
     * monitoring.disable is anything but exactly "false", including absent; setting either one as
     * the message says enables monitoring.
     */
    public static boolean isMonitoringEnabled() {
        if ("false".equals( AppConfiguration.getInstance().getPropertyOrDefault("ios.monitoring.enable", "false") )
                && !"false".equals(AppConfiguration.getInstance().getProperty("monitoring.disable"))) {
            _log.info("Due to stability issues in Apple's services, resource monitoring feature for iOS devices will be disabled unless specifically requested.\n" +
                    "Add 'ios.monitoring.enable=true' or 'monitoring.disable=false' to configuration file to enable it.");
            return false;
        }
        return true;
    }

    Thread pollerThread = null;

    @Override
    public void start() {
        // super.start() runs on every call, but returning here while a poller exists keeps a
        // single poller per monitor.
        synchronized (deviceId) {
            super.start();
            if (pollerThread != null) {
                return;
            }
        }
        final InstrumentsConnection connection = InstrumentsConnection.getConnection(deviceId);
        // A missing connection or a failed startup is only logged; the poller is still started and
        // retries the connection on each cycle.
        if (connection == null) {
            _log.debug("Failed to start iOS resource usage collection. could not get instrumentsConnectionWrapper");
        } else {
            try {
                connection.startResourceUsageMonitoring();
                final Optional<ResourceUsageSample> initialSample = Optional.ofNullable(connection.takeResourceUsage());
                initialSample.ifPresent(sampleSink::onValue);
            } catch (final Exception e) {
                _log.debug("Failed to start iOS resource usage collection", e);
            }
        }
        pollerThread = new LocalIosPollerThread(this, "LocalIosDeviceMonitorHandler for device " + deviceId);
        pollerThread.start();
    }

    @Override
    public void stop() {
        // Uses the same deviceId lock as start() and the poller's exit; the poller thread is not
        // joined here.
        synchronized (deviceId) {
            super.stop();
        }
        try {
            InstrumentsConnection
                    .getConnection(deviceId)
                    .stopResourceUsageMonitoring();
        } catch (final Exception e) {
            _log.debug("Failed to stop iOS resource usage collection", e);
        }
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    protected Map<String, AppInfo> getDeviceApps(String deviceId) {
        return DeviceUtils.getInstalledApps(deviceId);
    }

}
