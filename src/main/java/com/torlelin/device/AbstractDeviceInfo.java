package com.torlelin.device;

import com.torlelin.device.ios.DeviceModel;

/**
 * Shared device state. The address defaults to loopback, so a device counts as local until the
 * address is changed.
 */
public abstract class AbstractDeviceInfo extends DeviceBase {

    protected static final String WP_IDENTIFIER_SUFFIX = ".wp_identifier";
    protected static final String IS_EMULATOR_SUFFIX = ".is_emulator";

    protected String name = null;
    protected DeviceType deviceType = null;
    protected String host = null;
    protected String address = "127.0.0.1";
    protected boolean reserved = false;
    protected DeviceModel iosDevice = null;

    private long startTime = 0;
    private long endTime = 0;
    private long lastSeenTime = 0;
    private String model = null;
    private String wpAppVersion = null;
    protected String wpIdentifier = null;

    protected Boolean emulator;

    /**
     * Falls back to the serial number when no name is set.
     */
    public String getName() {
        return name == null ? getSerialNumber() : name;
    }

    public String getWpIdentifier() {
        return wpIdentifier;
    }

    public abstract String getUniqueId();

    public boolean isRemote() {
        return address != null && !address.startsWith("localhost") && !address.startsWith("127.0.0.1");
    }

    public boolean isReserved() {
        // Local devices always count as reserved.
        return reserved || !isRemote();
    }

    public DeviceModel getIosDevice() {
        return iosDevice;
    }

    public AbstractDeviceInfo setIosDevice(DeviceModel iosDevice) {
        this.iosDevice = iosDevice;
        return this;
    }

    public boolean isEmulator() {
        // Unboxing throws NullPointerException while emulator is still unset.
        return emulator;
    }

    public boolean isLocalConnection() {
        // Hosts starting with "usb" are not counted as local connections, and neither is a null
        // host.
        return getHost() != null && !getHost().startsWith("usb") && !isRemote();
    }

    public String getHost() { return host; }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    public void setLastSeenTime(long lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    /** Screen statistics: the frame count is kept in lastSeenTime, the bandwidth in startTime and the report time in endTime. */
    public void setFramesCount(int framesCount) { setLastSeenTime(framesCount); }
    public void setCaptureCount(int captureCount) { setLastSeenTime(captureCount); }
    public void setFrameCount(long frameCount) { setLastSeenTime(frameCount); }
    public void setScreenFrameCount(long frameCount) { setLastSeenTime(frameCount); }

    public void setBandwidth(long bandwidth) { setStartTime(bandwidth); }
    public void setBandwidthKb(long bandwidth) { setStartTime(bandwidth); }
    public void setBandwidthKbps(long bandwidth) { setStartTime(bandwidth); }
    public void setScreenKbPerSecond(long bandwidth) { setStartTime(bandwidth); }

    public void setLastBandwidthTime(long time) { setEndTime(time); }
    public void setLastReport(long time) { setEndTime(time); }
    public void setLastUpdate(long time) { setEndTime(time); }
    public void setScreenStatsTime(long time) { setEndTime(time); }
    public void setStatsTimestamp(long time) { setEndTime(time); }

    /** The OS version is kept as the app version (XcAutomationDevice reads it as the iOS version). */
    public void setVersion(String version) {
        setWpAppVersion(version);
    }

    public String getDeviceId() {
        return getSerialNumber();
    }

    public String getModel() {
        return model;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getWpAppVersion() {
        return wpAppVersion;
    }

    public void setWpAppVersion(String wpAppVersion) {
        this.wpAppVersion = wpAppVersion;
    }

    /**
     * Returns "type:name"-style descriptors. Without a name, iOS falls back to host and device
     * model, since getName would give the serial instead.
     */
    public String description() {
        if (deviceType == null) {
            return null;
        }
        switch (deviceType) {
        case ANDROID:
            return "adb:" + getName();
        case BB:
            return "bb:" + getName();
        case WP8:
            return "wp:" + getName();
        case IOS:
            if (name != null) {
                return "ios:"+ name;
            } else {
                return "ios:" + host + ":" + getIosDevice();
            }
        case IOS_APP:
            if (name != null) {
                return "ios_app:"+ name;
            } else {
                return "ios_app:" + host + ":" + getIosDevice();
            }
        case VNC:
            return "vnc:" + host;
        case UNKNOWN:
            return "unknown";
        case WINDOWS:
            return "windows";
        default:
            return null;
        }
    }
}
