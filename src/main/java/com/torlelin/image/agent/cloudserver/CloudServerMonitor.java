/*
 * Keeps local devices and client-side caches in step with a cloud server while a connection lasts.
 * A fixed-delay connectivity check acts only when the connection changes. On connect it polls
 * connectivity info, connects the client, subscribes to pushed device updates or schedules device
 * polling, and creates further polling tasks. On disconnect it cancels those tasks, runs each
 * monitor once and disconnects the subscription connection. Polled and pushed device data both end
 * in updateDeviceInfo, which maps each remote device's cloud status onto its local state and
 * end-of-reservation toasts. Device events recompute a reservation state that is handed to every
 * scheduled task.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceBridgeManager;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.ios.IosAppUtils;
import com.torlelin.image.ToastLength;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCache;
import com.torlelin.image.network.NetworkConditions;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.licenseutil.LicenseBase;
import com.torlelin.utils.ReporterFacade;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public enum CloudServerMonitor implements DeviceListener, CloudServerListener {
    /**
     * Only constant; the constructor below runs once, when the enum is first used, and subscribes
     * it to cloud server and device events.
     */
    MONITOR;
    protected final static Logger log = Logger.getLogger(CloudServerMonitor.class);

    /**
     * Stage values kept per serial number in endReservationWarnings: 10 means a reservation is
     * running with no warning shown yet, and 30 means the second warning was shown. The
     * first-warning stage, 20, is a local in showReservationWillEndSoonWarning.
     */
    private final Long STATUS_RESERVATION_IN_PROGRESS = 10L;
    private final Long STATUS_SECOND_WARNING_DISPLAYED = 30L;
    private final String PROPERTY_SUPPORT_MESSAGE_ENABLED = "device-support-message-enabled";
    private final String PROPERTY_SUPPORT_MESSAGE_CONTENT = "device-support-message-content";
    private final String CONFIG_IMPORT_APK_FROM_CLOUD = "import-apk-from-cloud-device";
    private final String CONFIG_DEVICE_RELEASE_WITHOUT_CLEANUP_ENABLED = "device-release-without-cleanup-enabled";

    /**
     * Each interval is read once, when the enum is initialized, so later property changes have no
     * effect here. The units differ by task; see the schedule methods.
     */
    private final int MONITOR_CLOUD_CONNECTIVITY_INTERVAL = StudioConfiguration.getInstance().getIntegerProperty(ProjectProperty.MONITOR_CLOUD_CONNECTIVITY_INTERVAL);
    private final int POLLING_USER_INFO_INTERVAL = StudioConfiguration.getInstance().getIntegerProperty(ProjectProperty.POLLING_USER_INFO_INTERVAL);
    private final int POLLING_DEVICES_INFO_INTERVAL = StudioConfiguration.getInstance().getIntegerProperty(ProjectProperty.POLLING_DEVICES_INFO_INTERVAL);
    private final int POLLING_CONFIGURATION_INTERVAL = StudioConfiguration.getInstance().getIntegerProperty(ProjectProperty.POLLING_CONFIGURATION_INTERVAL);
    private final int POLLING_SIM_CARD_INFO_INTERVAL = StudioConfiguration.getInstance().getIntegerProperty(ProjectProperty.POLLING_SIM_CARD_INFO_INTERVAL);
    private final int POLLING_NV_PROFILES_INFO_INTERVAL = StudioConfiguration.getInstance().getIntegerProperty(ProjectProperty.POLLING_NV_PROFILES_INFO_INTERVAL);
    private final int POLLING_APPLICATIONS_INFO_INTERVAL = StudioConfiguration.getInstance().getIntegerProperty(ProjectProperty.POLLING_APPLICATIONS_INFO_INTERVAL);
    private final int POLLING_LICENSE_ACCESS_INFO_INTERVAL = StudioConfiguration.getInstance().getIntegerProperty(ProjectProperty.POLLING_LICENSE_ACCESS_INFO_INTERVAL);
    private final int POLLING_LICENSE_EXPIRATION_INFO_INTERVAL = StudioConfiguration.getInstance().getIntegerProperty(ProjectProperty.POLLING_LICENSE_EXPIRATION_INFO_INTERVAL);
    private final int UPDATE_DEVICE_INTERACTIONS_INTERVAL = StudioConfiguration.getInstance().getIntegerProperty(ProjectProperty.UPDATE_DEVICE_INTERACTIONS_INTERVAL);
    /**
     * Minutes before ownership ends at which each toast fires. With first 10 and second 5, a
     * reservation ending in 7 minutes gets the first toast and one ending in 4 minutes gets the
     * second.
     */
    private final int FIRST_WARNING_TIME_IN_MINUTES = getWarningTimeInMinutes(ProjectProperty.DEVICE_RESERVATION_ENDS_SOON_TIME_BEFORE_FIRST_WARNING_IN_MINUTES);
    private final int SECOND_WARNING_TIME_IN_MINUTES = getWarningTimeInMinutes(ProjectProperty.DEVICE_RESERVATION_ENDS_SOON_TIME_BEFORE_SECOND_WARNING_IN_MINUTES);

    /**
     * Counts calls of updateDevicesInfoFromCache, not elapsed time; checkIterationsConditions
     * reads it and then increments it.
     */
    private long countMonitorIterations;
    /**
     * True while waiting for a connection, false while connected. Each connectivity tick acts only
     * when the cached connection state disagrees with this flag.
     */
    private boolean shouldGetConnectivityInfo = true;
    private boolean isSupportMessageEnabled = false;
    private boolean isImportAPKFromCloudEnabled = false;
    private String supportMessageContent = "";

    /**
     * Tasks created for the current connection and cleared on disconnect; every access
     * synchronizes on the list itself.
     */
    private List<PeriodicTask> scheduledTasks;
    /**
     * Serial number to warning stage. Entries are only added or overwritten here, never removed.
     */
    private Map<String, Long> endReservationWarnings;

    /**
     * Field initializers, including the configuration reads and warning times, run before this
     * body.
     */
    CloudServerMonitor() {
        countMonitorIterations = 0;
        scheduledTasks = new ArrayList<>();
        endReservationWarnings = new ConcurrentHashMap<>();

        CloudServerManager.getInstance().addCloudServerListener(this);
        DeviceManager.getInstance().addDeviceListener(this);
    }

    /**
     * Does nothing when the client works only locally, so in that mode no cloud task is ever
     * scheduled.
     */
    public void start() {
        if (!CloudServerClient.workOnlyLocally) {
            scheduleMonitorCloudConnectivity();
        }
    }

    private void scheduleMonitorCloudConnectivity() {
        // Initial delay 0, then a fixed delay of MONITOR_CLOUD_CONNECTIVITY_INTERVAL milliseconds.
        TaskExecutor.getInstance().scheduleWithFixedDelay("Monitor Cloud Server Connectivity", this::monitorCloudServerConnectivity, 0L,
                MONITOR_CLOUD_CONNECTIVITY_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds the task set for a new connection. When the websocket link is up, device changes
     * arrive pushed, and one device poll and one user poll seed the cache. Otherwise device info
     * is polled by a task. Grid mode subscribes only the headless device and skips the other
     * pollers.
     */
    private void scheduledMonitorTasks() {
        synchronized (scheduledTasks) {
            if (CloudServerClient.getCurrentClient().isCloudServerConnected()) {
                CloudServerConnection connection = CloudServerConnection.getInstance();
                if (ProductConfig.macGridMode) {
                    connection.subscribeDevice(ProjectModel.getInstance().getHeadlessDevice(), this::monitorCloudServerDeviceInfo);
                } else {
                    connection.subscribeAll(this::monitorCloudServerDeviceInfo);
                }
                CloudServerCache.CACHE.pollUserInfo();
                CloudServerCache.CACHE.pollCloudServerDevicesInfo(false);
            } else {
                scheduledTasks.add(scheduleCloudServerDevicesInfoMonitor());
            }
            if (!ProductConfig.macGridMode) {
                scheduledTasks.add(scheduleCloudServerApplicationMonitor());
                scheduledTasks.add(scheduleCloudServerConfigurationMonitor());
                scheduledTasks.add(scheduleCloudServerLicenseExpirationMonitor());
                scheduledTasks.add(scheduleCloudServerLicenseAccessMonitor());
                scheduledTasks.add(scheduleCloudServerUserInfoMonitor());
                scheduledTasks.add(scheduleCloudServerNvProfilesMonitor());
                scheduledTasks.add(scheduleUpdateDeviceInteractions());
            }
        }
        // Added outside the synchronized block through addToScheduledTasks, which takes the same
        // lock. This task is added in grid mode too, when the SIM card property is on.
        scheduleCloudServerDevicesSimCardInfoMonitor();
        // Pushes the current reservation state to the tasks just added; on grid nodes this initial
        // form is the only call initMonitors acts on.
        initMonitors(true);
    }

    private void addToScheduledTasks(PeriodicTask task) {
        synchronized (scheduledTasks) {
            scheduledTasks.add(task);
        }
    }

    /**
     * With an interval of 5000 ms, the other two numeric arguments are 10000 ms each; the license
     * access task instead passes its own interval for all three.
     */
    private PeriodicTask scheduleCloudServerDevicesInfoMonitor() {
        return new PeriodicTask(MonitorType.DeviceInfo, this::monitorCloudServerDevicesInfo,
                POLLING_DEVICES_INFO_INTERVAL, POLLING_DEVICES_INFO_INTERVAL * 2, POLLING_DEVICES_INFO_INTERVAL * 2, TimeUnit.MILLISECONDS);
    }

    private PeriodicTask scheduleCloudServerConfigurationMonitor() {
        // Unlike the millisecond pollers, this interval is in seconds.
        return new PeriodicTask(MonitorType.ServerConfig, this::monitorCloudServerConfiguration, POLLING_CONFIGURATION_INTERVAL, TimeUnit.SECONDS);
    }

    private PeriodicTask scheduleCloudServerApplicationMonitor() {
        return new PeriodicTask(MonitorType.Applications, this::monitorCloudServerApplication,
                POLLING_APPLICATIONS_INFO_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private PeriodicTask scheduleCloudServerLicenseExpirationMonitor() {
        // Interval in minutes.
        return new PeriodicTask(MonitorType.LicenseExpiration, this::monitorCloudServerLicenseExpiration,
                POLLING_LICENSE_EXPIRATION_INFO_INTERVAL, TimeUnit.MINUTES);
    }

    private PeriodicTask scheduleCloudServerLicenseAccessMonitor() {
        return new PeriodicTask(MonitorType.LicenseAccess, this::monitorCloudServerLicenseAccess,
                POLLING_LICENSE_ACCESS_INFO_INTERVAL, POLLING_LICENSE_ACCESS_INFO_INTERVAL, POLLING_LICENSE_ACCESS_INFO_INTERVAL,
                TimeUnit.MILLISECONDS);
    }

    private PeriodicTask scheduleCloudServerUserInfoMonitor() {
        return new PeriodicTask(MonitorType.UserInfo, this::monitorCloudServerUserInfo, POLLING_USER_INFO_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private PeriodicTask scheduleCloudServerNvProfilesMonitor() {
        return new PeriodicTask(MonitorType.NVProfile, this::monitorCloudServerNvProfiles, POLLING_NV_PROFILES_INFO_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void scheduleCloudServerDevicesSimCardInfoMonitor() {
        if (isSimCardServiceEnable()) {
            addToScheduledTasks(
                    new PeriodicTask(MonitorType.SimCardInfo, this::monitorCloudServerDevicesSimCardInfo, POLLING_SIM_CARD_INFO_INTERVAL, TimeUnit.MILLISECONDS));
        }
    }

    private PeriodicTask scheduleUpdateDeviceInteractions() {
        // The only factory here that starts its task itself; its interval is in minutes.
        PeriodicTask task = new PeriodicTask(MonitorType.DeviceInteraction, this::updateDeviceInteractions, UPDATE_DEVICE_INTERACTIONS_INTERVAL,
                TimeUnit.MINUTES);
        task.start();
        return task;
    }

    /**
     * Acts only on a change. Connected while the flag says waiting runs the connect sequence;
     * disconnected while the flag says connected runs the disconnect sequence; both steady states
     * do nothing.
     */
    private void monitorCloudServerConnectivity() {
        boolean connectedToCloudServer = CloudServerCache.CACHE.isConnectedToCloudServer();
        if (establishConnectionToCloud(connectedToCloudServer)) {
            handleCloudConnection();
        } else if (disconnectedFromCloud(connectedToCloudServer)) {
            handleCloudDisconnection();
        }
    }

    private boolean establishConnectionToCloud(boolean connected) {
        return connected && shouldGetConnectivityInfo;
    }

    private boolean disconnectedFromCloud(boolean connected) {
        return !connected && !shouldGetConnectivityInfo;
    }

    /**
     * Connectivity info and address are polled before connectToCloudServer is called, and the
     * tasks are built after it. The flag is cleared only after these steps, so later ticks leave
     * the connection alone. A failed license check is logged and does not undo the connection.
     */
    private void handleCloudConnection() {
        log.info("Start monitoring cloud server");
        pollCloudServerAdditionalInfo();
        CloudServerClient.getCurrentClient()
                .connectToCloudServer();
        scheduledMonitorTasks();
        updateDevicesInfoFromCache();
        // Runs after the device refresh, so the state pushed to the tasks reflects the devices
        // just updated.
        initMonitors(true);
        shouldGetConnectivityInfo = false;
        if (!ProductConfig.macGridMode) {
            try {
                CloudServerClient.getCurrentClient().checkLicenseOnServer();
            } catch (Exception e) {
                log.info("Did not obtain cloud license");
            }
        }
    }

    /**
     * Clears the support message and cancels and empties the task list. It then runs each monitor
     * body once directly, disconnects the subscription connection and sets the flag back to
     * waiting.
     */
    private void handleCloudDisconnection() {
        log.info("Stop monitoring cloud server");
        setNoCloudServerDefined();
        synchronized (scheduledTasks) {
            // Each task's future is cancelled with interruption allowed; the list is cleared so
            // the next connection starts with a new set of tasks.
            scheduledTasks.forEach(task -> task.getFuture().cancel(true));
            scheduledTasks.clear();
        }
        updateMonitorsCloudDisconnected();
        CloudServerConnection.getInstance().disconnect();
        shouldGetConnectivityInfo = true;
    }

    /**
     * Entry used by the device-info polling task and the disconnect sequence; the cache poll gets
     * true except in grid mode, while the connect sequence passes false.
     */
    public void monitorCloudServerDevicesInfo() {
        CloudServerCache.CACHE.pollCloudServerDevicesInfo(!ProductConfig.macGridMode);
        updateDevicesInfoFromCache();
    }

    /**
     * Websocket subscription callback. A null payload becomes the string "null", which fails
     * getAsJsonObject and is logged by the catch in updateDeviceInfoFromChangeList.
     */
    private void monitorCloudServerDeviceInfo(Object o) {
        updateDeviceInfoFromChangeList(String.valueOf(o));
    }

    private void monitorCloudServerConfiguration() {
        CloudServerCache.CACHE.pollCloudServerConfiguration();
        updateCloudServerConfiguration();
    }

    private void monitorCloudServerApplication() {
        CloudApplicationsCache.getInstance().reloadApplications();
    }

    private void monitorCloudServerLicenseExpiration() {
        CloudServerCache.CACHE.pollCloudServerLicenseExpiration();
    }

    private void monitorCloudServerLicenseAccess() {
        // The access result of each cache poll is applied to the license singleton on every run.
        LicenseBase.getInstance().apply(CloudServerCache.CACHE.pollCloudServerClientAccess());
    }

    private void monitorCloudServerUserInfo() {
        CloudServerCache.CACHE.pollUserInfo();
    }

    private void monitorCloudServerNvProfiles() {
        NetworkConditions.getInstance().loadProfileNames();
    }

    private void monitorCloudServerDevicesSimCardInfo() {
        // Re-checks the property on every run, so turning it off stops polling even though the
        // task stays scheduled.
        if (isSimCardServiceEnable()) {
            CloudServerCache.CACHE.pollCloudServerDevicesSimCardInfo();
        }
    }

    private void updateDeviceInteractions() {
        DeviceInteractionTracker.getInstance().update();
    }

    /**
     * Runs every monitor body once on the calling thread, including pollers that grid mode never
     * schedules.
     */
    private void updateMonitorsCloudDisconnected() {
        monitorCloudServerDevicesInfo();
        monitorCloudServerConfiguration();
        monitorCloudServerApplication();
        monitorCloudServerLicenseExpiration();
        monitorCloudServerLicenseAccess();
        monitorCloudServerUserInfo();
        monitorCloudServerNvProfiles();
        monitorCloudServerDevicesSimCardInfo();
        updateDeviceInteractions();
    }

    private void pollCloudServerAdditionalInfo() {
        CloudServerCache.CACHE.pollCloudServerConnectivityInfo();
        CloudServerCache.CACHE.pollCloudServerAddress();
    }

    /**
     * Shared by the polling task, the connect sequence and cloudServerAdded. Devices with cached
     * cloud info are updated, and then every other remote device is disconnected. Exceptions are
     * logged as warnings and other throwables at debug level, so one failure ends this pass
     * without reaching the caller.
     */
    private void updateDevicesInfoFromCache() {
        try {
            checkIterationsConditions();
            Map<Device, CloudServerDeviceInfo> matchingDevices = getMatchingDevices();
            matchingDevices.forEach(this::updateDeviceInfo);
            // Serial numbers of matched devices; a remote device not among them has no cached
            // cloud entry and is set Offline.
            disconnectOfflineDevices(getRegisterDevicesIds(matchingDevices));
        } catch (Exception e) {
            log.warn("Could not update devices info from cache cloud server devices.", e);
        } catch (Throwable t) {
            log.debug("Throwable was thrown from cloud server update devices info from cache.", t);
        }
    }

    /**
     * Expects a JSON object whose values are device info objects, with DateTime fields read from
     * epoch milliseconds. Entries whose device id is not a local serial number are skipped. A
     * failure on one entry ends the loop, so later entries in the same message are not applied.
     */
    private void updateDeviceInfoFromChangeList(String json) {
        try {
            new JsonParser().parse(json).getAsJsonObject().entrySet().forEach(entry -> {
                CloudServerDeviceInfo info = new GsonBuilder()
                        .registerTypeAdapter(DateTime.class,
                                (JsonDeserializer<DateTime>) (jsonElement, type, context) -> new DateTime(jsonElement.getAsLong()))
                        .create()
                        .fromJson(entry.getValue()
                                .getAsJsonObject(), CloudServerDeviceInfo.class);
                // The serial-number map is rebuilt from DeviceManager for every entry.
                Device device = getRegisterDevices(DeviceManager.getInstance().getDevices()).get(info.getDeviceId());
                if (device != null) {
                    // The cache is updated before the device, so later cache-based passes see the
                    // same info.
                    CloudServerCache.CACHE.updateDeviceInfo(device, info);
                    updateDeviceInfo(device, info);
                }
            });
        } catch (Exception e) {
            log.error("Failed to parse info from cloud server websocket update", e);
        }
    }

    /**
     * Both checks run before the increment, so the first call (count 0) both logs and notifies.
     * After that the trace fires every 60 calls and the profile notice every 9600 calls; call 9600
     * does both, since 9600 = 60 × 160.
     */
    private void checkIterationsConditions() {
        if (countMonitorIterations % 60 == 0) {
            log.trace("Monitor devices that are connected to cloud server. Iteration: " + countMonitorIterations);
        }

        if (countMonitorIterations % 9600 == 0) {
            IosAppUtils.notifyExpiringProfiles();
        }

        countMonitorIterations++;
    }

    private void setNoCloudServerDefined() {
        supportMessageContent = "";
        isSupportMessageEnabled = false;
    }

    private void updateCloudServerConfiguration() {
        updateSupportSettings(CloudServerCache.CACHE.getCloudServerConfiguration());
    }

    /**
     * A missing or empty cleanup value means false. The other flags use Boolean.parseBoolean, so a
     * missing key or any text other than "true" in any case gives false. A missing content key
     * leaves the message null, which showSupportMessage tolerates. If anything throws, such as a
     * null map, the cleanup setting is reset to false and fields not yet assigned keep their
     * previous values.
     */
    private void updateSupportSettings(Map<String, String> map) {
        try {
            String disableCleanup = map.get(CONFIG_DEVICE_RELEASE_WITHOUT_CLEANUP_ENABLED);
            if (disableCleanup == null || disableCleanup.isEmpty()) {
                disableCleanup = "false";
            }
            DeviceReleaseSettings.setReleaseWithoutCleanupEnabled(Boolean.parseBoolean(disableCleanup));

            isSupportMessageEnabled = Boolean.parseBoolean(map.get(PROPERTY_SUPPORT_MESSAGE_ENABLED));
            supportMessageContent = map.get(PROPERTY_SUPPORT_MESSAGE_CONTENT);
            isImportAPKFromCloudEnabled = Boolean.parseBoolean(map.get(CONFIG_IMPORT_APK_FROM_CLOUD));
        } catch (Throwable t) {
            DeviceReleaseSettings
                    .setReleaseWithoutCleanupEnabled(false);
        }
    }

    /**
     * Pairs each local device, looked up by serial number, with its cached cloud info, keeping
     * only devices that have an entry; the result is keyed by Device.
     */
    public Map<Device, CloudServerDeviceInfo> getMatchingDevices() {
        return getRegisterDevices(DeviceManager.getInstance().getDevices()).entrySet().stream().filter(isMatchDeviceInfo())
                .collect(Collectors.toMap(Map.Entry::getValue, getCloudServerDeviceInfo()));
    }

    private Function<Map.Entry<String, Device>, CloudServerDeviceInfo> getCloudServerDeviceInfo() {
        return entry -> CloudServerCache.CACHE.getCloudServerDeviceInfo(entry.getKey());
    }

    private Predicate<Map.Entry<String, Device>> isMatchDeviceInfo() {
        return entry -> CloudServerCache.CACHE.getCloudServerDeviceInfo(entry.getKey()) != null;
    }

    /**
     * Maps one cloud record onto a local device. Status text is compared ignoring case, so
     * "ONLINE" counts as online, and a null status is neither online nor offline. The agent
     * address is resolved for online devices before the remote check, so local devices get it too;
     * every later step applies only to remote devices.
     */
    private void updateDeviceInfo(Device device, CloudServerDeviceInfo info) {
        boolean isOffline = "offline".equalsIgnoreCase(info.getDeviceStatus());
        boolean isOnline = "online".equalsIgnoreCase(info.getDeviceStatus());
        if (isOnline) {
            device.getDeviceInfo()
                    .resolveAgentAddressFromCloud(info);
        }
        if (!device.getDeviceInfo()
                .isRemote()) {
            return;
        }

        setAudioSupported(device, info);

        // Reservation, usability and the admin-release flag are read before any status change
        // below, and the end-soon warning is checked against the state as it is now.
        boolean reservedForMe = device.tryReserve(false);
        device.getDeviceInfo()
                .setUsable(reservedForMe);
        boolean deviceReleaseByAdmin = isDeviceReleaseByAdmin(device);
        showReservationWillEndSoonWarning(info, device, reservedForMe);

        // Offline disconnects the device. Any other non-online status, null included, goes to
        // setNonOnlineStatus. An online device reserved here is opened, and any other online
        // device takes the admin-aware branch.
        if (isOffline) {
            disconnectDevice(device);
        } else if (!isOnline) {
            setNonOnlineStatus(device, info);
        } else if (reservedForMe) {
            setStatusReservedForMe(device);
        } else {
            setDeviceStatus(device, deviceReleaseByAdmin);
        }
    }

    /**
     * Keys are serial numbers; Collectors.toMap throws IllegalStateException when two devices
     * share one, which the callers' catch blocks log.
     */
    private Map<String, Device> getRegisterDevices(List<Device> list) {
        return list.stream().collect(Collectors.toMap(device -> device.getDeviceInfo().getSerialNumber(), device -> device));
    }

    private Set<String> getRegisterDevicesIds(Map<Device, CloudServerDeviceInfo> map) {
        return map.keySet().stream().map(device -> device.getDeviceInfo().getSerialNumber()).collect(Collectors.toSet());
    }

    /**
     * The admin-release message is logged only when the device was Open or Ready and so was
     * disconnected during this call.
     */
    private void setDeviceStatus(Device device, boolean releasedByAdmin) {
        boolean changeDeviceStatus = changeDeviceStatus(device);
        if (releasedByAdmin && changeDeviceStatus) {
            showAdminsReleaseMessage(device);
        }
    }

    /**
     * The reservation flag is read before anything changes. An Open or Ready device is first
     * disconnected without a status change. An Android device that is not reserved and not yet
     * Unreserved is reported released to the bridge manager. The final status is InUse when
     * reserved and Unreserved otherwise; the return value tells whether the disconnect happened.
     */
    private boolean changeDeviceStatus(Device device) {
        boolean reserved = device.isReserved();
        boolean disconnected = false;
        if (device.getState() == DeviceStatus.Open || device.getState() == DeviceStatus.Ready) {
            deviceDisconnect(device);
            disconnected = true;
        }
        if (!reserved && !device.getState()
                .equals(DeviceStatus.Unreserved) && device instanceof AbstractAndroidDevice) {
            DeviceBridgeManager.getInstance().onDeviceReleased(device.getDeviceInfo());
        }
        setDeviceStatus(device, reserved ? DeviceStatus.InUse : DeviceStatus.Unreserved);
        return disconnected;
    }

    /**
     * Leaves an Open device alone; otherwise it picks Open when a screen object exists and Ready
     * when it does not.
     */
    private void setStatusReservedForMe(Device device) {
        if (device.getState() != DeviceStatus.Open) {
            if (device.getDeviceScreen() != null) {
               setDeviceStatus(device, DeviceStatus.Open);
            } else {
               setDeviceStatus(device, DeviceStatus.Ready);
            }
        }
    }

    private void showAdminsReleaseMessage(Device device) {
        ReporterFacade.logInfo("Device " + device.getDeviceInfo().getName() + " released by cloud admin", "");
    }

    private boolean isDeviceReleaseByAdmin(Device device) {
        return CloudServerCache.CACHE.isDeviceReleasedByAdmin(device.getDeviceInfo().getSerialNumber());
    }

    /**
     * Example: "Unauthorized" gives Unauthorized, "ERROR" gives Error, and anything else, null
     * included, gives Offline.
     */
    private void setNonOnlineStatus(Device device, CloudServerDeviceInfo info) {
        if ("unauthorized".equalsIgnoreCase(info.getDeviceStatus())) {
            setDeviceStatus(device, DeviceStatus.Unauthorized);
        } else if ("error".equalsIgnoreCase(info.getDeviceStatus())) {
            setDeviceStatus(device, DeviceStatus.Error);
        } else {
            setDeviceStatus(device, DeviceStatus.Offline);
        }
    }

    /**
     * Any exception while reading or applying the audio flag falls back to false.
     */
    private void setAudioSupported(Device device, CloudServerDeviceInfo info) {
        try {
            device.setAudioSupported(info.getAudioSupport());
        } catch (Exception e) {
            device.setAudioSupported(false);
        }
    }

    private void disconnectOfflineDevices(Set<String> registeredIds) {
        DeviceManager.getInstance().getDevices().forEach(device -> disconnectOfflineDevice(registeredIds, device));
    }

    /**
     * Only remote devices are affected; local devices are never disconnected here.
     */
    private void disconnectOfflineDevice(Set<String> registeredIds, Device device) {
        String serialNumber = device.getDeviceInfo().getSerialNumber();

        if (device.getDeviceInfo().isRemote() && !registeredIds.contains(serialNumber)) {
            disconnectDevice(device);
        }
    }

    /**
     * Runs only for a device reserved here and currently Open, and a device with no stage gets no
     * toast. Example with first 10 and second 5 minutes: ending in 7 minutes at stage 10 shows the
     * first toast and moves to 20, and ending in 4 minutes at stage 20 shows the second and moves
     * to 30. A device still at stage 10 with 3 minutes left goes straight to the second toast.
     */
    private void showReservationWillEndSoonWarning(CloudServerDeviceInfo info, Device device, boolean reservedForMe) {
        Long firstWarningDisplayed = 20L;
        String serialNumber = device.getDeviceInfo().getSerialNumber();
        String name = device.getDeviceInfo().getName();

        if (reservedForMe && device.getState() == DeviceStatus.Open) {
            DateTime now = new DateTime();
            DateTime ownershipEnd = info.getOwnershipEnd();
            DateTime timeBeforeSecondWarningMark = now.plus(TimeUnit.MINUTES.toMillis(SECOND_WARNING_TIME_IN_MINUTES));
            DateTime timeBeforeFirstWarningMark = now.plus(TimeUnit.MINUTES.toMillis(FIRST_WARNING_TIME_IN_MINUTES));
            Long lastWarning = endReservationWarnings.get(serialNumber);

            // If now plus the warning time is after the end, the end falls inside that window. The
            // second window is tested first, so the first toast is never shown once the second
            // window is reached.
            if (timeBeforeSecondWarningMark.isAfter(ownershipEnd.getMillis())) {
                if (STATUS_RESERVATION_IN_PROGRESS.equals(lastWarning) || firstWarningDisplayed.equals(lastWarning)) {
                    showReservedDeviceToast(name, SECOND_WARNING_TIME_IN_MINUTES);
                    endReservationWarnings.put(serialNumber, STATUS_SECOND_WARNING_DISPLAYED);
                }
            } else if (timeBeforeFirstWarningMark.isAfter(ownershipEnd.getMillis())) {
                if (STATUS_RESERVATION_IN_PROGRESS.equals(lastWarning)) {
                    showReservedDeviceToast(name, FIRST_WARNING_TIME_IN_MINUTES);
                    endReservationWarnings.put(serialNumber, firstWarningDisplayed);
                }
            }
        }
    }

    private void showReservedDeviceToast(String name, int minutes) {
        ReporterFacade.getInstance().attachImage("Reservation of device: " + name + " will end in less than " + minutes + " minutes", ToastLength.LENGTH_DEVICE_RESERVATION_WILL_END_SOON);
    }

    /**
     * Disconnects while keeping the current status, because changeDeviceStatus sets the final
     * status itself afterwards; failures are only logged.
     */
    private void deviceDisconnect(Device device) {
        try {
            log.debug("Disconnect device: " + device.getDeviceInfo().getSerialNumber() + " without status change");
            device.disconnect();
            DeviceBridgeManager.disconnectIfUnused(device.getDeviceInfo());
        } catch (Throwable t) {
            log.warn("Cannot disconnect device: " + device.getDeviceInfo().getSerialNumber() + " without status change");
        }
    }

    /**
     * Sets Offline before disconnecting and does nothing when the device is already Offline, so
     * repeated passes do not disconnect an offline device again; failures are only logged.
     */
    private void disconnectDevice(final Device device) {
        try {
            if (device.getState() != DeviceStatus.Offline) {
                log.debug("Disconnect device: " + device.getDeviceInfo().getSerialNumber());
                setDeviceStatus(device, DeviceStatus.Offline);
                device.disconnect();
                DeviceBridgeManager.disconnectIfUnused(device.getDeviceInfo());
            }
        } catch (Throwable t) {
            log.warn("Cannot disconnect device: " + device.getDeviceInfo().getSerialNumber());
        }
    }

    /**
     * Does nothing when the status is unchanged. After a change to Open or Ready, resources are
     * released when the client has access and either manual mode is on or the device is usable.
     */
    private void setDeviceStatus(Device device, DeviceStatus status) {
        if (!device.getState().equals(status)) {
            device.setDeviceState(status);
            if (shouldStartScreenReader(device, status)) {
                device.releaseResources();
            }
        }
    }

    private boolean shouldStartScreenReader(Device device, DeviceStatus status) {
        return isDeviceIsOpenOrReady(status) && isReflectionDialogOpen(device) && CloudServerCache.CACHE.isClientHaveAccess();
    }

    private boolean isReflectionDialogOpen(Device device) {
        return ProductConfig.isManualMode() || device.isUsable();
    }

    private boolean isDeviceIsOpenOrReady(DeviceStatus status) {
        return DeviceStatus.Ready.equals(status) || DeviceStatus.Open.equals(status);
    }

    public boolean isSupportMessageEnabled() {
        return isSupportMessageEnabled;
    }

    public String getSupportMessage() {
        return supportMessageContent;
    }

    public boolean isImportAPKFromCloudEnabled() {
        return isImportAPKFromCloudEnabled;
    }

    /**
     * Arms the end-of-reservation warnings for a device; without this call,
     * showReservationWillEndSoonWarning never shows a toast for it.
     */
    public void setStatusReservationInProgressForDevice(final String serialNumber) {
        endReservationWarnings.put(serialNumber, STATUS_RESERVATION_IN_PROGRESS);
    }

    private Integer getWarningTimeInMinutes(ProjectProperty property) {
        return StudioConfiguration.getInstance().getIntegerProperty(property);
    }

    public boolean showSupportMessage() {
        return isSupportMessageEnabled && supportMessageContent != null && !supportMessageContent.isEmpty();
    }

    private boolean isSimCardServiceEnable(){
        return StudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.SIM_CARD_SERVICE_COMPONENT_ENABLE);
    }

    /*******************************************************************************************************************************************************************************
     *
     * CloudServerListener
     *
     ******************************************************************************************************************************************************************************/
    @Override
    public void cloudServerAdded(String serverName, CloudServerClient client) {
        // Refreshes devices from the current cache when a server is added; the other cloud
        // callbacks here do nothing.
        updateDevicesInfoFromCache();
    }

    @Override
    public void cloudServerRemoved(String serverName, CloudServerClient client) {
    }

    @Override
    public void cloudServerDeviceReserved(DeviceInfo deviceInfo) {
    }

    @Override
    public void cloudServerDeviceReleased(DeviceInfo deviceInfo) {
    }
    // DeviceListener

    @Override
    public void deviceStatusChange(Device device, DeviceStatus status) {
        // Status changes, additions and removals of devices each recompute the reservation state;
        // on grid nodes these calls return early.
        initMonitors(false);
    }

    @Override
    public void deviceEdited(Device device) {
    }

    @Override
    public void deviceAdded(Device device) {
        initMonitors(false);
    }

    @Override
    public void deviceRemoved(Device device) {
        initMonitors(false);
    }

    @Override
    public void stopRecording(Device device) {
    }

    /**
     * Derives one state from remote devices only: NoDevices when there are none, and Live when
     * connected and some device accepts tryReserve(true), which stops the scan at the first
     * success. Otherwise the state is NoReservation, and when not connected no reservation is
     * attempted.
     */
    private void initMonitors(boolean initial) {
        // On a mac grid node the monitors are only set up by the initial call.
        if (!initial && ProductConfig.macGridMode) {
            log.info("Grid node will not init cloud monitors.");
            return;
        }
        boolean devicesFound = false;
        boolean reservationFound = false;
        for (Device device : DeviceManager.getInstance().getDevices()) {
            if (!device.getDeviceInfo().isRemote()) {
                continue;
            }
            devicesFound = true;
            if (CloudServerController.CONTROLLER.isConnectedToCloudServer() && device.tryReserve(true)) {
                reservationFound = true;
                break;
            }
        }
        ReservationState state = ReservationState.NoReservation;
        if (!devicesFound) {
            state = ReservationState.NoDevices;
        } else if (reservationFound) {
            state = ReservationState.Live;
        }
        // Copied to an effectively final local so the lambda below can capture it.
        ReservationState monitorState = state;
        synchronized (scheduledTasks) {
            scheduledTasks.forEach(task -> task.onReservationStateChanged(monitorState));
        }
    }
}
