package com.torlelin.image.network;

import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.device.Device;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerController;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Per-device network conditions, held in memory by serial number. Entries in the pending map
 * expire through a timer task that calls resetNetworkConditions.
 */
public class NetworkConditions {
    private static Logger log = Logger.getLogger(NetworkConditions.class);

    public static final String EMPTY = "";

    private static final String COLON = ":";
    private static final String CLOUD_IP_PREFIX = "192.168.254.";

    /**
     * Volatile so the double-checked lock in getInstance never hands out a half-built instance.
     */
    private static volatile NetworkConditions instance = null;

    private Timer timer = null;
    private String[] profileNames = null;
    /**
     * Map of currently active conditions
     * key: serialNumber
     * value: ConditionEntry
     */
    private Map<String, ConditionEntry> activeConditions = null;

    /**
     * Map of conditions that are to be disabled at a specific time
     * key: serialNumber
     * value: ConditionEntry
     */
    private Map<String, ConditionEntry> pendingConditions = null;

    /**
     * The two maps are plain HashMaps that the Timer thread also touches through
     * ConditionResetTask, with no locking here.
     */
    private NetworkConditions() {
        activeConditions = new HashMap<>();
        pendingConditions = new HashMap<>();
        timer = new Timer();
    }

    public static NetworkConditions getInstance() {
        if (instance == null) {
            synchronized (NetworkConditions.class) {
                if (instance == null) {
                    instance = new NetworkConditions();
                }
            }
        }
        return instance;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Matches on the string prefix only, so "192.168.254.x" qualifies whatever the actual network
     * is.
     */
    private static boolean isCloudIp(String ip) {
        return ip.startsWith(CLOUD_IP_PREFIX);
    }

    public boolean hasPendingConditions(String serialNumber) {
        return pendingConditions.get(serialNumber) != null;
    }

    public boolean hasActiveConditions(String serialNumber) {
        return activeConditions.get(serialNumber) != null;
    }

    public void setConditions(Device device, String conditions) throws Exception {
        setConditionsWithDelay(device, conditions, 0);
    }

    /**
     * A blank conditions string resets the device. Otherwise conditions is a profile name,
     * optionally written as "profile:ip" to override the device's own address. A delayMs of 0
     * applies the profile for good; any other value applies it until a timer reset fires.
     */
    public void setConditionsWithDelay(Device device,
                                       String conditions,
                                       int delayMs) throws Exception {
        if (device == null) {
            throw new Exception("Unable to set network conditions, device is not set");
        }

        if (!device.getDeviceInfo().isRemote()) {
            throw new Exception("This device is not a cloud device.");
        }

        String serialNumber = device.getDeviceInfo().getSerialNumber();
        String deviceName = device.getFullName();

        if (isBlank(conditions)) {
            resetNetworkConditions(serialNumber, deviceName);
        } else {
            String ip = null;
            // Every failure inside this block, including a bad split, is rethrown with the same
            // message, so the original cause is lost.
            try {
                if (isHostAndPort(conditions)) {
                    // "profile:ip" form
                    String[] parts = conditions.split(COLON);
                    conditions = parts[0].trim();
                    ip = parts[1].trim();
                } else {
                    InetAddress inetAddress = device.getInetAddress();
                    if (inetAddress == null) {
                        throw new Exception("Unable to get device IP address");
                    }
                    ip = inetAddress.getHostAddress();
                    if (ip == null) {
                        throw new Exception("Unable to get device IP address");
                    }
                }
            } catch (Exception e) {
                throw new Exception("Unable to get device IP address");
            }

            // Loopback is rejected, whether it came from the device or from the "profile:ip" form.
            if ("127.0.0.1".equals(ip)) {
                throw new Exception("Illegal device IP address");
            }

            applyConditions(serialNumber, ip, deviceName, conditions, delayMs);
        }
    }

    /**
     * The actual reset logic:
     * We check first if there are pending conditions - conditions that are
     * about to expire, in our pending map. If not then this is already
     * applied on the cloud and we can remove this entry and send
     * 'reset' to the proxy.
     *
     * If these are conditions which that are about to expire (present on the
     * pending map) then will be send a 'reset' signal but then we need to re-apply
     * the current conditions, which are configured on the active map.
     *
     * @param serialNumber - A unique identifier of the device.
     */
    public void resetNetworkConditions(String serialNumber, String deviceName) {
        // A pending entry is removed first, so a timer firing and a manual reset both clear it
        // only once.
        if (pendingConditions.remove(serialNumber) == null) {
            activeConditions.remove(serialNumber);
            resetCloudDevice(serialNumber, deviceName);
        } else {
            // After a timed profile ends, any permanent profile kept in the active map is applied
            // again.
            resetCloudDevice(serialNumber, deviceName);

            ConditionEntry active = activeConditions.get(serialNumber);
            if (active != null) {
                applyProfile(
                        serialNumber,
                        active.getIpAddress(),
                        active.getDeviceName(),
                        active.getProfileName());
            }
        }
    }

    private void resetCloudDevice(String serialNumber, String deviceName) {
        CloudServerClient.getInstance().cancelProfileApply(serialNumber, deviceName);
    }

    /**
     * The actual logic of applying the current condition.
     * If not part of pending map we simulate immediately and add the
     * network conditions to the active map.
     * If configured with delay, we will add the delay task to the pending
     * map and add it to the timer task which will be executed only if not
     * already canceled.
     *
     * @param serialNumber - Unique identifier of the device.
     * @param ipAddress    - IP address of the device.
     * @param deviceName   - Full name of the device.
     * @param profileName  - Current selected profile.
     * @param delayMs      - Delay time.
     */
    private void applyConditions(String serialNumber,
                                 String ipAddress,
                                 String deviceName,
                                 String profileName,
                                 int delayMs) {
        // Any earlier timed profile is cancelled before the new one is applied, so only one reset
        // task per device can be live.
        ConditionEntry pending = pendingConditions.remove(serialNumber);
        if (pending != null) {
            TimerTask task = pending.getResetTask();
            if (task != null) {
                task.cancel();
            }
        }

        // A permanent profile replaces the active entry. A timed one leaves the active entry alone
        // so the reset can restore it.
        if (delayMs == 0) {
            activeConditions.put(serialNumber,
                    new ConditionEntry(this, ipAddress, deviceName, profileName, null));
            // The device is reset before each apply, so profiles replace each other instead of
            // stacking.
            resetCloudDevice(serialNumber, deviceName);
            applyProfile(serialNumber, ipAddress, deviceName, profileName);
        } else {
            ConditionResetTask task = new ConditionResetTask(this, serialNumber, deviceName);
            // The task is scheduled before its entry is stored. A very short delay could fire
            // before the put; the reset would then find no pending entry and drop the active one.
            timer.schedule(task, delayMs);
            pendingConditions.put(serialNumber,
                    new ConditionEntry(this, ipAddress, deviceName, profileName, task));
            resetCloudDevice(serialNumber, deviceName);
            applyProfile(serialNumber, ipAddress, deviceName, profileName);
        }
    }

    private void applyProfile(String serialNumber,
                              String ipAddress,
                              String deviceName,
                              String profileName) {
        CloudServerClient.getInstance().applyProfile(serialNumber, ipAddress, deviceName, profileName);
    }

    private static boolean isHostAndPort(String conditions) {
        // Exactly two colon-separated parts are required. IPv6 addresses, or extra colons, fall
        // through to the device IP.
        return (conditions != null) && (conditions.split(COLON).length == 2);
    }

    /**
     * When there is no cloud connection, or any exception occurs, profileNames becomes an empty
     * array rather than null.
     */
    public void loadProfileNames() {
        boolean connectedToCloud = CloudServerController.CONTROLLER.isConnectedToCloudServer();
        try {
            profileNames = (connectedToCloud ? CloudServerController.CONTROLLER.getNVProfiles() : new ArrayList<CloudServerNVProfile>())
                    .stream().map(profile -> profile.getName())
                    .collect(Collectors.toList())
                    .toArray(new String[0]);
        } catch (Exception e) {
            profileNames = new String[0];
        }
    }

    /**
     * Throws NullPointerException if loadProfileNames has never run. With includeEmpty, EMPTY is
     * placed first, so {"a"} becomes {"", "a"}.
     */
    public String[] getProfileNames(boolean includeEmpty) {
        String[] names = profileNames;
        String[] result = new String[names.length + (includeEmpty ? 1 : 0)];
        System.arraycopy(names, 0, result, (includeEmpty ? 1 : 0), names.length);
        if (includeEmpty) {
            result[0] = EMPTY;
        }
        return result;
    }
}
