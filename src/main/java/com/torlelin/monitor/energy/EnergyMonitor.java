/*
 * Runs periodic energy polling for one device, keeping a set of observers per application ID and
 * one scheduled task per application. The first listener added for an application starts the
 * platform monitor and schedules the platform polling task on a scheduler shared by all monitors.
 * Removing the last listener cancels the task, stops the platform monitor and drops the set.
 * Subclasses supply the interval, the start and stop hooks and the Runnable, which receives the
 * live listener set, so listeners added later get samples from the task already running.
 */
package com.torlelin.monitor.energy;

import com.torlelin.monitor.ResultObserver;
import com.torlelin.monitor.samples.Sample;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * an abstract class that represents the energy monitor of a device.
 * It is capable of gathering energy-related metrics periodically
 * and notifying subscribed listeners.
 * Common logic for both #AndroidEnergyMonitor and #IosEnergyMonitor.
 */
public abstract class EnergyMonitor {

    protected final Logger _log = Logger.getLogger(EnergyMonitor.class);

    /**
     * The pool of three threads is static, so every monitor instance, across all devices, shares
     * the same threads.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3);

    private final String serialNumber;
    // all listeners of several application IDs may affect a single device
    // here we keep them as a map by application ID
    private final Map<String, Set<ResultObserver<Sample>>> listeners;
    /**
     * A plain HashMap, unlike listeners; it holds each application's running future so
     * stopMonitoring can cancel it.
     */
    private final Map<String, ScheduledFuture> futures;

    protected EnergyMonitor(final String serialNumber) {
        this.serialNumber = serialNumber;
        this.listeners = new ConcurrentHashMap<>();
        this.futures = new HashMap<>();
    }

    public void addListener(final String applicationId,
                            final ResultObserver<Sample> listener) {
        _log.debug("Add listener for application ID " + applicationId);
        final Set<ResultObserver<Sample>> listeners = getListeners(applicationId);
        listeners.add(listener);
        // Only the add that leaves the set with exactly one entry starts monitoring; e.g. a second
        // distinct listener makes the size 2 and just joins the running stream.
        if (1 < listeners.size()) return;
        startMonitoring(applicationId);
    }

    public void removeListener(final String applicationId,
                               final ResultObserver<Sample> listener) {
        _log.debug("Remove listener for application ID " + applicationId);
        final Set<ResultObserver<Sample>> listeners = this.listeners.get(applicationId);
        // An unknown application, or a listener not in its set, is logged and ignored, and
        // monitoring is left untouched.
        if (null == listeners || !listeners.remove(listener)) {
            // nothing to remove
            _log.warn("Trying to remove a non-existing listener of application " + applicationId + " in Energy monitoring");
            return;
        }
        // Reaching zero listeners stops monitoring, which also drops the now empty set from the
        // map.
        if (0 == listeners.size()) stopMonitoring(applicationId);
    }

    public void startMonitoring(final String applicationId) {
        startPolling(applicationId, getPollIntervalMillis(), TimeUnit.MILLISECONDS);
    }

    public void startPolling(final String applicationId,
                             final long period,
                             final TimeUnit timeUnit) {
        final Set<ResultObserver<Sample>> listeners = getListeners(applicationId);
        startDeviceMonitor(applicationId);
        _log.debug("Start polling with interval of " + period + " " + timeUnit);
        // An initial delay of 0 makes the first poll run at once; the task then repeats every
        // period until it is cancelled or throws.
        final ScheduledFuture future = scheduler.scheduleAtFixedRate(
                createPollingTask(applicationId, listeners),
                0, period, timeUnit);
        // Stored by application ID so that stopMonitoring can find and cancel it.
        futures.put(applicationId, future);
    }

    public void stopMonitoring(final String applicationId) {
        _log.debug("Stop monitoring for application " + applicationId + " on device SN " + serialNumber);
        try {
            // cancel(true) interrupts a poll in progress. A missing future is skipped, so stopping
            // an application that was never started still calls stopDeviceMonitor.
            Optional.ofNullable(futures.remove(applicationId)).ifPresent(future -> future.cancel(true));
            stopDeviceMonitor(applicationId);
        } finally {
            // Placed in finally so observers get onComplete and the entry is removed even if
            // cancelling or the platform stop throws; when called from removeListener, the set is
            // already empty and nobody is notified.
            if (listeners.containsKey(applicationId)) {
                listeners.get(applicationId).stream().forEach(ResultObserver::onComplete);
            }
            listeners.remove(applicationId);
        }
    }

    private Set<ResultObserver<Sample>> getListeners(final String applicationId) {
        // LinkedHashSet keeps insertion order, so observers are notified in the order they were
        // added.
        listeners.putIfAbsent(applicationId, new LinkedHashSet<>());
        return listeners.get(applicationId);
    }


    // methods that need platform specific implementation

    protected abstract int getPollIntervalMillis();

    protected abstract void startDeviceMonitor(final String applicationId);

    protected abstract Runnable createPollingTask(final String applicationId,
                                                  final Set<ResultObserver<Sample>> listeners);

    protected abstract void stopDeviceMonitor(final String applicationId);

    protected String getSerialNumber() {
        return this.serialNumber;
    }

    public boolean isNullMonitor() {
        return false;
    }

    /**
     * A single shared NullEnergyMonitor, handed out for unsupported devices; callers can detect it
     * with isNullMonitor.
     */
    public static EnergyMonitor nullMonitor = new NullEnergyMonitor("NullMonitor");
}
