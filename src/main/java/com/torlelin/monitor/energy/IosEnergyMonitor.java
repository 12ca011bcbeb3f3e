/*
 * Samples a local iOS application's energy use through the device's InstrumentsConnection at a
 * fixed one-second interval. The bundle ID is mapped to a process ID, and energy sampling is
 * enabled for that process. Each poll fetches a sample string for the process, parses it into an
 * IosEnergySample and passes it to every listener. Stopping disables sampling for the process
 * again.
 */
package com.torlelin.monitor.energy;

import com.torlelin.device.ios.DeviceInRebootException;
import com.torlelin.device.ios.InstrumentsConnection;
import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.ResultObserver;
import com.torlelin.monitor.samples.IosEnergySample;
import com.torlelin.monitor.samples.Sample;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * For an iOS device, use the InstrumentsConnection
 * to enable energy sampling of the application process.
 * The interval of polling in milliseconds is always configured to 1000ms.
 */
public class IosEnergyMonitor extends EnergyMonitor {

    private static final int POLL_INTERVAL_MS = 1_000;

    public IosEnergyMonitor(final String serialNumber) {
        super(serialNumber);
    }

    @Override
    protected void startDeviceMonitor(final String applicationId) {
        // The process ID is looked up afresh on each start and stop call.
        InstrumentsConnection.getConnection(getSerialNumber()).enableEnergySampling(getProcessId(applicationId));
    }

    @Override
    protected int getPollIntervalMillis() {
        return POLL_INTERVAL_MS;
    }

    @Override
    protected void stopDeviceMonitor(final String applicationId) {
        InstrumentsConnection.getConnection(getSerialNumber()).disableEnergySampling(getProcessId(applicationId));
    }

    @Override
    protected Runnable createPollingTask(final String applicationId,
                                         final Set<ResultObserver<Sample>> listeners) {
        final String serialNumber = getSerialNumber();
        // Resolved once here and captured by the task, so every poll samples the same process ID.
        final int processId = getProcessId(applicationId);

        // A zero or negative process ID means the bundle has no running process; the exception
        // leaves startPolling before anything is scheduled, though startDeviceMonitor has already
        // run.
        if (0 >= processId) {
            final String message = "Failed to find process data for application - is it running? bundle ID: " + applicationId;
            _log.error(message);
            throw new InternalException(null, message, InternalException.UNKNOWN);
        }

        final int maxFailures = 3;
        // Starts at 1: failures numbered 1 and 2 only log, and the third in a row (getAndIncrement
        // returns 3) sends onError to all listeners and rethrows, which stops further runs of the
        // scheduled task.
        final AtomicInteger failedTimes = new AtomicInteger(1);

        return () -> {
            try {
                final String sample = InstrumentsConnection.getConnection(serialNumber).getEnergySample(processId);
                final IosEnergySample energySample = IosEnergySample.fromString(sample);
                listeners.forEach(listener -> listener.onNext(energySample));
                // A successful delivery resets the count, so only consecutive failures reach the
                // limit.
                failedTimes.set(1);
            } catch (DeviceInRebootException e) {
                _log.debug("Can't get energy sample while device is rebooting - ignoring exception");
            } catch (Exception e) {
                String message = "Exception caught while polling device for energy monitoring";
                _log.debug(message + " - error message: " + e.getMessage() + " - failure number " + failedTimes.get());
                if (failedTimes.getAndIncrement() == maxFailures) {
                    _log.error(message + " - will stop sampling ", e);
                    // notify all observers of the error, and stop
                    listeners.forEach(listener -> listener.onError(e));
                    throw e;
                }
            }
        };
    }

    private Integer getProcessId(String applicationId) {
        return InstrumentsConnection.getConnection(getSerialNumber()).getProcessIdForBundle(applicationId);
    }
}
