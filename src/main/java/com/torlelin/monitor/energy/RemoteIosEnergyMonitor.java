/*
 * Drives energy sampling on an iOS device attached to a remote cloud agent, through the agent's
 * iOS devices service. Start and stop become startEnergyMonitor and stopEnergyMonitor calls on the
 * agent. Each one-second poll fetches the last sample as JSON, parses it with Gson and forwards it
 * only if its timestamp differs from the one this task last saw. A missing or repeated sample
 * counts as a failure, and the failure limit is higher than in the local monitors.
 */
package com.torlelin.monitor.energy;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.ios.DeviceInRebootException;
import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.ResultObserver;
import com.torlelin.monitor.samples.IosEnergySample;
import com.torlelin.monitor.samples.Sample;
import com.google.gson.Gson;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * For a remote iOS device, use the remote cloudAgent to start energy monitoring over there.
 * The monitor periodically polls the agent for the last energy sample
 * and skips samples whose timestamp was already reported.
 */
public class RemoteIosEnergyMonitor extends EnergyMonitor {

    /**
     * Static logger for this class; it hides the inherited instance _log.
     */
    private static final Logger _log = Logger.getLogger(RemoteIosEnergyMonitor.class);
    /**
     * The count starts at 0, so getAndIncrement returns 6 on the seventh consecutive failure,
     * which is when sampling stops.
     */
    static final int MAX_FAILURES = 6;

    private static final Gson gson = new Gson();

    private final String remoteHost;
    private final int remotePort;
    private final boolean agentSecured;
    /**
     * One counter per monitor, shared by the polling tasks of every application on this device,
     * and reset whenever a task is created or a sample is delivered.
     */
    private final AtomicInteger failureCount;
    /**
     * Created lazily by getDevicesService on first use.
     */
    private IosDevicesService iosDevicesService;


    public RemoteIosEnergyMonitor(final Device device) {
        super(device.getDeviceInfo().getSerialNumber());
        final DeviceInfo deviceInfo = device.getDeviceInfo();
        // The unique ID must have the form host:port; with no colon, reading hostPort[1] throws
        // ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
        final String[] hostPort = deviceInfo.getUniqueId().split(":");
        remoteHost = hostPort[0];
        remotePort = Integer.parseInt(hostPort[1]);
        agentSecured = deviceInfo.isAgentSecured();
        failureCount = new AtomicInteger(0);
        _log.debug("Creating an energy monitor for remote device with SN " + getSerialNumber() +
                ", agent address: " + remoteHost + ", port: " + remotePort);
    }

    @Override
    protected int getPollIntervalMillis() {
        return 1_000;
    }

    @Override
    protected void startDeviceMonitor(final String applicationId) {
        // Fails with an InternalException before any command is sent if the service could not be
        // created.
        if (null == getDevicesService()) {
            throw new InternalException(null, "Failed to prepare for energy monitoring", InternalException.UNKNOWN);
        }
        // just send a startEnergyMonitor command
        getDevicesService().startEnergyMonitor(getSerialNumber(), applicationId);
    }


    @Override
    protected Runnable createPollingTask(final String applicationId,
                                         final Set<ResultObserver<Sample>> listeners) {
        // The reset gives a new task a full failure allowance, and it also clears failures counted
        // by other applications' tasks running on this monitor.
        failureCount.set(0);
        // Starts at 0, so the first sample passes the timestamp check unless its timestamp is
        // exactly 0.
        final AtomicReference<Long> taskTimestamp = new AtomicReference<>(0L);
        return () -> {
            try {
                final String sample = getDevicesService().getLastEnergySample(getSerialNumber(), applicationId);
                _log.trace("iOS energy monitor sample received as JSON: " + sample);
                processSample(sample, listeners, taskTimestamp);
            } catch (DeviceInRebootException e) {
                _log.debug("Can't get energy sample while device is rebooting - ignoring exception");
            } catch (Exception e) {
                final String message = "Exception caught while polling device for energy monitoring";
                _log.warn(message + " - error message: " + e.getMessage() + " - failure number " + failureCount.get());
                // For example, six failed polls log warnings numbered 0 to 5; the seventh sees 6,
                // notifies onError and rethrows, which stops further runs of this task.
                if (failureCount.getAndIncrement() == MAX_FAILURES) {
                    _log.error("Multiple failures to get energy monitor sample - reached max retry count" +
                            " - will stop sampling for device " + getSerialNumber());
                    listeners.forEach(listener -> listener.onError(e));
                    throw e;
                }
            }
        };
    }

    private void processSample(final String json, final Set<ResultObserver<Sample>> listeners,
                               final AtomicReference<Long> lastSampleTimestamp) {
        if (null == json) {
            throw new InternalException(null, "No energy sample was received from remote device",
                    InternalException.UNKNOWN);
        }
        final IosEnergySample sample = gson.fromJson(json, IosEnergySample.class);
        // The timestamp is tracked per polling task, so equal timestamps from
        // two apps are not stale.
        if (sample.getTimestampMillis() == lastSampleTimestamp.get().longValue()) {
            // Equal timestamps mean the agent has nothing new since the last poll; e.g. timestamps
            // 5000 then 5000 make the second poll a failure, so seven repeated samples in a row
            // end sampling.
            throw new InternalException(null, "Got obsolete energy sample from remote device",
                    InternalException.UNKNOWN);
        }
        lastSampleTimestamp.set(sample.getTimestampMillis());
        _log.debug("Got energy monitoring sample from remote: " + sample);

        listeners.forEach(s -> s.onNext(sample));
        // Only a forwarded sample resets the shared count.
        failureCount.set(0);
    }

    @Override
    protected void stopDeviceMonitor(final String applicationId) {
        if (null == getDevicesService()) {
            throw new InternalException(null, "Failed to prepare for energy monitoring", InternalException.UNKNOWN);
        }
        getDevicesService().stopEnergyMonitor(getSerialNumber(), applicationId);
    }

    private IosDevicesService getDevicesService() {
        if (null == iosDevicesService) {
            // Calls to the agent use a 30-second timeout, and the service is built once and reused
            // for start, poll and stop.
            final int TIMEOUT_MS = 30_000;
            iosDevicesService = AgentManagementClientFactory
                    .createIosService(remoteHost, remotePort, TIMEOUT_MS, agentSecured);
        }
        return iosDevicesService;
    }
}
