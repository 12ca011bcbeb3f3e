/*
 * Feeds Android energy readings to observers by polling a per-device DeviceMonitor, looked up by
 * serial number, for the latest measurements of one application package. The base EnergyMonitor
 * sets the order of calls: startDeviceMonitor turns on the device battery monitor, the Runnable
 * from createPollingTask runs at the profiler's poll interval, and stopDeviceMonitor turns the
 * battery monitor off. Each poll that finds measurements converts the metric map to an
 * AndroidEnergySample and passes it to every observer in the live listener set.
 */
package com.torlelin.monitor.energy;

import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.ios.DeviceInRebootException;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.monitor.ResultObserver;
import com.torlelin.monitor.MonitorMetric;
import com.torlelin.monitor.samples.AndroidEnergySample;
import com.torlelin.monitor.samples.Sample;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Android implementation of {@link EnergyMonitor}.
 * Gets the latest package measurements from the DeviceMonitor
 * and converts them to AndroidEnergySample.
 * ResultObserver can subscribe to receive a stream of New samples as they are collected.
 *
 */
public class AndroidEnergyMonitor extends EnergyMonitor {

    /**
     * Uses the EnergyMonitor category, so log output from this class appears under the base
     * class's logger name; this field hides the inherited _log.
     */
    protected final Logger _log = Logger.getLogger(EnergyMonitor.class);

    private DeviceMonitor profiler;
    private AbstractAndroidDevice device;

    public AndroidEnergyMonitor(AbstractAndroidDevice device) {
        super(device.getDeviceInfo().getSerialNumber());
        // The profiler is resolved once, so polling reads from the DeviceMonitor the manager held
        // for this serial when the monitor was constructed.
        profiler = DeviceMonitorManager.getInstance()
                .getMonitor(device.getDeviceInfo().getSerialNumber());
        this.device = device;
    }


    @Override
    protected int getPollIntervalMillis() {
        // The profiler's poll interval is cast to int milliseconds, so the scheduler polls at the
        // same rate the profiler is configured with.
        return (int) profiler.getPollInterval();
    }

    @Override
    protected void startDeviceMonitor(final String applicationId) {
        device.startBatteryMonitor(applicationId);
    }

    @Override
    protected Runnable createPollingTask(final String applicationId,
                                         final Set<ResultObserver<Sample>> listeners) {
        final int maxFailures = 3;
        // Starts at 1 and counts consecutive failures: failures 1 and 2 only log, and the third
        // (getAndIncrement returns 3) notifies all observers and rethrows.
        final AtomicInteger failedTimes = new AtomicInteger(1);

        return () -> {
            try {
                final Map<MonitorMetric, Double> lastSample =
                        profiler.getLatestSample().getPackageMeasurements(applicationId);

                // A null map means there are no measurements for this package yet; the tick is
                // skipped without counting a failure or resetting the count.
                if (null != lastSample) {
                    _log.debug("last Sample " + lastSample.toString());
                    final AndroidEnergySample energySample =
                            AndroidEnergySample.extractEnergySample(lastSample);
                    listeners.forEach(listener -> listener.onNext(energySample));
                    // A delivered sample resets the counter, so only three failures in a row end
                    // sampling; e.g. fail, fail, success, fail leaves the next failure number at
                    // 2.
                    failedTimes.set(1);
                }
            } catch (DeviceInRebootException e) {
                _log.debug("Can't get energy sample while device is rebooting - ignoring exception");
            } catch (Exception e) {
                String message = "Exception caught while polling device for energy monitoring";
                _log.debug(message + " - error message: " + e.getMessage() + " - failure number " + failedTimes.get());
                if (failedTimes.getAndIncrement() == maxFailures) {
                    _log.error(message + " - will stop sampling ", e);
                    // notify all observers of the error, and stop
                    listeners.forEach(listener -> listener.onError(e));
                    // Rethrowing from a scheduleAtFixedRate task suppresses its later executions;
                    // the future stays in the base class map until stopMonitoring cancels it.
                    throw e;
                }
            }
        };
    }

    @Override
    protected void stopDeviceMonitor(final String applicationId) {
        // The applicationId isn't passed on, because stopBatteryMonitor takes no arguments.
        device.stopBatteryMonitor();
    }

}
