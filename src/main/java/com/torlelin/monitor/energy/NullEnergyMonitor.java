/*
 * A do-nothing EnergyMonitor handed out for device types without energy support. addListener,
 * removeListener, startMonitoring and stopMonitoring are overridden to do nothing, so the normal
 * entry points never schedule a task. isNullMonitor returns true so that callers can tell this
 * monitor apart.
 */
package com.torlelin.monitor.energy;

import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.ResultObserver;
import com.torlelin.monitor.samples.Sample;

import java.util.Set;

/**
 * Noop energy monitor, returned for unsupported device types
 */
final class NullEnergyMonitor extends EnergyMonitor {

    NullEnergyMonitor(String serial) {
        super(serial);
    }

    @Override
    public void startMonitoring(final String applicationId) {
        // nothing to do
    }

    @Override
    public void stopMonitoring(final String applicationId) {
        // nothing to do
    }

    @Override
    protected int getPollIntervalMillis() {
        // The zero interval is never used, because startMonitoring does not poll.
        return 0;
    }

    @Override
    public void addListener(final String applicationId,
                            final ResultObserver<Sample> listener) {
        // nothing to do
    }

    @Override
    public void removeListener(final String applicationId,
                               final ResultObserver<Sample> listener) {
        // nothing to do
    }

    @Override
    protected void startDeviceMonitor(final String applicationId) {
        // nothing to do
    }

    @Override
    protected Runnable createPollingTask(String applicationId, Set<ResultObserver<Sample>> listeners) {
        // Reached only through a direct startPolling call, since startMonitoring is overridden;
        // that call then fails here instead of scheduling anything.
        throw new InternalException(null,
                "Can't create a monitoring thread for Null monitor.",
                InternalException.INTERNAL_ERROR);
    }

    @Override
    protected void stopDeviceMonitor(final String applicationId) {
        // nothing to do
    }

    @Override
    public boolean isNullMonitor() {
        return true;
    }
}
