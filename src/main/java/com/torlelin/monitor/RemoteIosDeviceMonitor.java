/*
 * Monitors an iOS device through a remote agent's IosDevicesService instead of a local connection.
 * The service is built from the device's "host:port" unique id and cached in iosService; start(),
 * stop(), getDeviceApps and the RemoteIosPollerThread each create it when it is null. start() asks
 * the agent to begin collecting, forwards the latest sample, then launches the poller. Every
 * sample's timestamp passes through toDeviceSample, which moves it onto the local clock.
 */
package com.torlelin.monitor;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosApplicationInfo;
import com.torlelin.cloudagent.api.IosDeviceResourceInfo;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.ValueListener;
import com.torlelin.device.ios.ResourceUsageSample;
import com.torlelin.device.ios.AppInfo;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

class RemoteIosDeviceMonitor extends AbstractIosMonitor {
    static final Logger _log = Logger.getLogger(RemoteIosDeviceMonitor.class);

    public RemoteIosDeviceMonitor(final String deviceId, final ValueListener sampleSink, final AtomicLong pollIntervalMillis) {
        super(deviceId, sampleSink, pollIntervalMillis);
    }


    /**
     * Null until a connection succeeds; shared with the poller thread, which also reconnects it.
     */
    IosDevicesService iosService = null;
    Thread pollerThread = null;

    /**
     * Returns null when the device is unknown, has no DeviceInfo, or the client cannot be created.
     */
    final IosDevicesService connectIosService() {
        final Device device = DeviceManager.getInstance().findDevice(deviceId);
        if (device == null) {
            return null;
        }
        final DeviceInfo deviceInfo = device.getDeviceInfo();
        if (deviceInfo == null) {
            return null;
        }

        int timeoutMillis = StudioConfiguration.getInstance().getIntegerProperty(ProjectProperty.IOS_DEVICE_LOG_TIMEOUT);

        // E.g. "agenthost:9000" gives host "agenthost" and port 9000; a missing or non-numeric
        // port throws, is caught, and yields null.
        final String[] split = deviceInfo.getUniqueId().split(":");
        try {
            return AgentManagementClientFactory.createIosService(
                    split[0], Integer.parseInt(split[1]), timeoutMillis, deviceInfo.isAgentSecured());
        } catch (final Exception e) {
            // no service could be created; treated as unavailable
        }

        return null;
    }

    @Override
    public void start() {
        synchronized (deviceId) {
            super.start();
            if (pollerThread != null) {
                return;
            }
        }

        // Each start() reconnects and replaces any cached service; the poller below is started
        // even when this fails.
        iosService = connectIosService();
        if (iosService == null) {
            _log.warn("Exception caught during RemoteIosDeviceMonitorHandler start polling. Could not get iosService");
        } else {
            try {
                iosService.startDeviceResourceUsageInfo(deviceId);
                final Optional<ResourceUsageSample> initialSample =
                        Optional.ofNullable(iosService.getDeviceLastResourceInfo(deviceId))
                                .map(this::toDeviceSample);

                initialSample.ifPresent(sampleSink::onValue);
            } catch ( final Exception e) {
                _log.warn("Exception caught during RemoteIosDeviceMonitorHandler start polling", e);
            }
        }
        pollerThread = new RemoteIosPollerThread(this,
                "RemoteIosDeviceMonitorHandler:PollingThread for device " + deviceId);
        pollerThread.start();
    }

    /**
     * E.g. local now 10:00:05 and reported system time 10:00:00 give an offset of +5000 ms, so a
     * sample stamped 09:59:58 becomes 10:00:03.
     */
    ResourceUsageSample toDeviceSample(final IosDeviceResourceInfo r) {
        // shifts the reported time by the offset between local and reported system time
        final Date now = new Date();
        Date reportedSystemTime = r.getSystemTime();

        long timeOffsetMillis = now.getTime() - reportedSystemTime.getTime();

        final long originalTime = r.getTime().getTime();
        final Date adjustedTime = new Date(originalTime + timeOffsetMillis);

        return new ResourceUsageSample(adjustedTime, r.getInfo());
    }


    @Override
    public void stop() {
        synchronized (deviceId) {
            super.stop();
        }

        // May connect just to send the stop request when no service is cached.
        if (iosService == null) {
            iosService = connectIosService();
        }
        try {
            if (iosService != null) {
                iosService.stopDeviceResourceUsageInfo(deviceId);
            }
        } catch (final Exception e) {
            _log.warn("Exception caught during RemoteIosDeviceMonitorHandler stop polling", e);
        }
    }

    @Override
    public void close() {
        // stop() runs first so the agent is told to stop before the client is closed; iosService
        // keeps its reference afterwards.
        stop();
        if (iosService != null) {
            AgentManagementClientFactory.closeClient(iosService);
        }
    }

    @Override
    protected Map<String, AppInfo> getDeviceApps(String deviceId) {
        // Keys are the lowercase bundle executable, matching the lookup in collectSample; blank
        // executables are skipped, and each entry gets a fixed bundle version string.
        final Map<String, AppInfo> deviceAppsCache = new HashMap<>();
        try {

            if (iosService == null) {
                iosService = connectIosService();
            }

            if (iosService != null) {
                List<IosApplicationInfo> list = iosService.getApplicationsInfo(deviceId);

                for (IosApplicationInfo appInfo : list) {
                    final String packageName = appInfo.getBundleExecutable();
                    if (packageName != null && !packageName.trim().isEmpty()) {
                        final AppInfo ai = new AppInfo(
                                appInfo.getBundleId(), appInfo.getPath(), appInfo.isDebug(), appInfo.getVersion(),
                                appInfo.getUrlSchemes(), appInfo.getBundleName(), appInfo.getBundleDisplayName(),
                                appInfo.getBundleExecutable(), "unknown-bundle-version");
                        deviceAppsCache.put(packageName.toLowerCase(), ai);
                    }
                }

            }
        } catch (final Exception e) {
            _log.warn("Exception caught during RemoteIosDeviceMonitorHandler getDeviceAppsCache()", e);
        }
        return deviceAppsCache;

    }

}
