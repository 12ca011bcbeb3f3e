/*
 * Keeps one energy monitor per device serial number for the whole process, creating it on first
 * request from the device type and from whether the device is local. Local iOS devices get an
 * IosEnergyMonitor, and remote iOS devices get a RemoteIosEnergyMonitor if their cloud agent
 * passes the version check. Android devices get an AndroidEnergyMonitor, and any other type gets
 * the shared null monitor. Later lookups by serial return the cached instance.
 */
package com.torlelin.monitor.energy;

import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.device.AgentRegistry;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.agent.InternalException;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * A registry that creates and holds instances of energy monitors.
 * Single instance per system keeps a map of monitor objects by serial number of the device ID
 */
public enum EnergyMonitorRegistry {
    INSTANCE;

    protected static final Logger _log = Logger.getLogger(EnergyMonitorRegistry.class);

    /**
     * Keyed by serial number, which is also the deviceId used by getIfExists and get.
     */
    final Map<String, EnergyMonitor> monitors = new ConcurrentHashMap<>();

    public EnergyMonitor getOrCreate(final Device device) {
        final DeviceInfo deviceInfo = device.getDeviceInfo();
        final String serial = deviceInfo.getSerialNumber();
        // Only serials without a monitor reach the switch, so a cached monitor is reused without
        // looking at the device type again.
        if (!monitors.containsKey(serial)) {
            final DeviceType deviceType = deviceInfo.getDeviceType();
            final boolean isLocal = !deviceInfo.isRemote();
            EnergyMonitor monitor;
            switch (deviceType) {
                case IOS_APP:
                    if (isLocal) {
                        monitor = new IosEnergyMonitor(serial);
                    } else {
                        monitor = getRemoteIosDeviceMonitor(device);
                    }
                    break;
                case ANDROID:
                    // Android devices are not split into local and remote, and the device must be
                    // an AbstractAndroidDevice or the cast fails.
                    monitor = new AndroidEnergyMonitor((AbstractAndroidDevice) device);
                    break;
                default:
                    _log.debug("Unsupported device type - energy monitor wasn't created");
                    // Returned without caching, so an unsupported device goes through this check
                    // on every call.
                    return EnergyMonitor.nullMonitor;
            }
            monitors.put(serial, monitor);
        }
        return monitors.get(serial);
    }

    public EnergyMonitor getIfExists(final String deviceId) {
        // Unlike get, a missing monitor raises an InternalException instead of giving an empty
        // Optional.
        return Optional.ofNullable(monitors.get(deviceId))
                .orElseThrow(() -> new InternalException(null,
                        "Monitor doesn't exist for device " + deviceId, InternalException.INTERNAL_ERROR));
    }

    public Optional<EnergyMonitor> get(final String deviceId) {
        return Optional.ofNullable(monitors.get(deviceId));
    }

    // private methods

    private EnergyMonitor getRemoteIosDeviceMonitor(final Device device) {
        // need to verify that agent version is at least 10.8
        final CloudAgentClient agent = AgentRegistry.getInstance().findAgent(device.getDeviceInfo().getUniqueId());
        // A missing agent fails the same way as an old one, with an error log and an
        // OPERATION_FAILURE exception that propagates out of getOrCreate with nothing cached.
        if (null != agent && agent.isVersionAtLeast(10, 8)) {
            return new RemoteIosEnergyMonitor(device);
        }
        final String message = "Energy monitoring is only supported for iOS devices on cloud agent with version 10.8 and up";
        _log.error(message);
        throw new InternalException(null,
                message,
                InternalException.OPERATION_FAILURE);
    }
}
