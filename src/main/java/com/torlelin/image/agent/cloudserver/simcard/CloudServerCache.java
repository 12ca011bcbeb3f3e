/*
 * Keeps one process-wide cache of cloud server state (address, configuration, connectivity, user
 * info, two license statuses and the device list) so callers read stored values instead of
 * querying the server on every call. Each data kind has its own ready flag and read-write lock.
 * Poll methods fetch from the injected CloudServerCacheService outside the lock, then swap the
 * field in under the write lock and mark it ready. Getters return the stored value under the read
 * lock, or poll on the spot when the flag is false and the server is connected, and a failed fetch
 * restores that kind's default and clears its flag. Registration with CloudServerManager means
 * adding a server re-polls everything and removing one resets everything, while device updates
 * that arrive before the device list is ready are queued and replayed on the next successful
 * device poll.
 */
package com.torlelin.image.agent.cloudserver.simcard;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.cloudagent.CloudDeviceEntry;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerConfig;
import com.torlelin.image.agent.cloudserver.CloudServerConnectionInfo;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerListener;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.imagestudio.ConnectionInfo;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.ReporterFacade;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Single-constant enum used as a singleton: the constructor runs once, when CACHE is first used,
 * and registers it as a cloud server listener.
 */
public enum CloudServerCache implements CloudServerListener {
    CACHE;

    private Logger _log = Logger.getLogger(CloudServerCache.class);
    /**
     * The %s receives a label naming the data kind, for example "Cloud server address", and the
     * message is logged each time a getter falls back to polling.
     */
    private final String CACHE_INFO_NOT_READY_MESSAGE = "%s cache not ready, Fetching info from cloud server";
    /**
     * Read once while the constant is created, so later changes to the studio property have no
     * effect here; it gates every sim card poll and is passed into each CloudCacheDevicesInfo
     * built in this class.
     */
    private final boolean SIM_CARD_SERVICE = isSimCardServiceEnable();

    /**
     * Stays null until injectCloudServerCacheService is called, and isConnectedToCloudServer
     * dereferences it, so injection has to come before any poll or getter that checks
     * connectivity.
     */
    private CloudServerCacheService cloudService;
    /**
     * Holds one flag per CacheDataType, each created false; true means the matching field holds a
     * polled value, false makes the getter poll again while connected. Entries are added only in
     * the constructor, and later code changes a flag only through its AtomicBoolean.
     */
    private Map<CacheDataType, AtomicBoolean> cacheDataReadyToUse;
    /**
     * Holds one ReentrantReadWriteLock per CacheDataType, so polling one kind does not block
     * readers of another; the DEVICES lock also guards deviceInfoUpdateQueue.
     */
    private Map<CacheDataType, ReadWriteLock> locksManager;

    //Data Caches Fields
    private String cloudServerAddress;
    /**
     * Each poll or reset installs a new instance under the DEVICES write lock; device lookups hold
     * the read lock only for the single call they make on it.
     */
    private CloudCacheDevicesInfo cloudCacheDevicesInfo;
    private CloudServerUserInfo cloudServerUserInfo;
    /**
     * Its reset default is LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE, the same value a poll
     * stores when the server is disconnected.
     */
    private CloudServerLicenseInfo cloudServerLicenseExpiration;
    /**
     * Has the same default as the expiration field; verifyAccess and isClientHaveAccess both read
     * this one.
     */
    private CloudServerLicenseInfo cloudServerClientAccess;
    private CloudServerConnectionInfo cloudServerConnectivityInfo;
    private Map<String, String> cloudServerConfiguration;
    /**
     * Holds (agent device, server device info) pairs from updateDeviceInfo calls made while
     * DEVICES was not ready. In this class it is touched only under the DEVICES write lock, and it
     * is replaced by a new list after each replay.
     */
    private List<Pair<Device, CloudServerDeviceInfo>> deviceInfoUpdateQueue = new LinkedList<>();

    /**
     * The order matters: the locks and flags must exist before resetData, because every reset
     * method looks up its lock and flag. Registering as a listener comes last, so a server event
     * that calls pollAllData or resetData finds both maps in place.
     */
    CloudServerCache() {
        this.cloudService = null;
        prepareLockManager();
        prepareCacheDataReady();
        resetData();
        CloudServerManager.getInstance().addCloudServerListener(this);
    }

    private void prepareLockManager() {
        this.locksManager = new HashMap<>();
        Arrays.stream(CacheDataType.values()).forEach(this::addUnitLock);
    }

    private void prepareCacheDataReady() {
        this.cacheDataReadyToUse = new HashMap<>();
        Arrays.stream(CacheDataType.values()).forEach(this::addUnitReadyFlag);
    }

    private AtomicBoolean addUnitReadyFlag(final CacheDataType dataType) {
        // put returns the previous mapping, which is null here because each enum value is added
        // once; forEach ignores the result.
        return cacheDataReadyToUse.put(dataType, new AtomicBoolean(false));
    }

    private ReadWriteLock addUnitLock(final CacheDataType dataType) {
        return locksManager.put(dataType, new ReentrantReadWriteLock());
    }

    //----------------------------------------------------------------------------------------------------------------//
    //-------------------------                 public methods to the cache                   ------------------------//

    public boolean isConnectedToCloudServer() {
        // Every ready check and poll passes through here, so it determines whether values come
        // from the server or from defaults.
        return cloudService.isConnectedToCloudServer();
    }

    /**
     * Flags are cleared first, so a getter running during the refresh polls for itself instead of
     * reading an old value. The address is polled before the devices, so the getCloudServerAddress
     * call inside the device poll finds a ready cached address. Sim cards come last because they
     * are polled on the device snapshot just built. Each poll catches its own failures, so the
     * outer catch only logs what escapes, such as an exception from pollSimCardsInfo.
     */
    public void pollAllData() {
        try {
            resetCacheDataReadyToUse();
            pollCloudServerAddress();
            pollCloudServerConfiguration();
            pollCloudServerConnectivityInfo();
            pollUserInfo();
            pollCloudServerLicenseExpiration();
            pollCloudServerClientAccess();
            pollCloudServerDevicesInfo();
            pollSimCardsInfo();
        } catch (Exception e1) {
            _log.error(e1.getMessage());
        }
    }

    /**
     * Reads the field directly, with no ready check and no lock, so it checks whatever the last
     * poll or reset stored and never contacts the server. The four listed denial states throw a
     * RuntimeException with a user-facing message. Every other value, including
     * LICENSE_ACCESS_ALLOWED and LICENSE_ACCESS_FORCE_LOGOUT, returns normally.
     */
    public void verifyAccess() {
        switch (cloudServerClientAccess) {
            case LICENSE_ACCESS_DENIED_MANY_CLIENTS:
                throw new RuntimeException("Too many clients are connected to cloud. Access is blocked.");
            case LICENSE_ACCESS_NONADMIN_WITHOUT_ADMIN_PACKAGE:
                throw new RuntimeException("Admin license package needed for this Cloud user. Access is blocked.");
            case LICENSE_ACCESS_DENIED_INCOMPATIBLE_VERSION:
                throw new RuntimeException("Cloud server version is incompatible with SeeTest version. Access is blocked.");
            case LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE:
                throw new RuntimeException("Cannot check licence on cloud server. Access is blocked.");
        }
    }

    /**
     * Goes through the getter, so an unready flag while connected polls the server first. Any
     * result other than LICENSE_ACCESS_ALLOWED gives false, including the reset default.
     */
    public boolean isClientHaveAccess() {
        return getCloudServerClientAccess() == CloudServerLicenseInfo.LICENSE_ACCESS_ALLOWED;
    }

    /**
     * This is also true whenever the server is disconnected, because of how isCacheDataReady
     * treats that case.
     */
    public boolean haveDevicesCache() {
        return isCacheDataReady(CacheDataType.DEVICES);
    }

    private boolean isCacheDataReady(final CacheDataType dataType) {
        // Every kind counts as ready while disconnected, so getters return the stored values
        // (normally the defaults from the last reset) instead of polling. Example: after
        // cloudServerRemoved has run resetData and the service reports disconnected,
        // getCloudServerAddress returns the stored null and never reaches fetchCloudServerAddress.
        return !isConnectedToCloudServer() || cacheDataReadyToUse.get(dataType).get();
    }

    private void setCacheDataReadyToUse(final CacheDataType dataType, final boolean ready) {
        cacheDataReadyToUse.get(dataType).set(ready);
    }

    /**
     * invokeLater queues the info message on the Swing event thread, so the caller does not wait
     * for the dialog. The server is then removed through the controller, keyed by the string form
     * of the configured connection.
     */
    private void logoutFromCloudServer() {
        SwingUtilities.invokeLater(() -> ReporterFacade.logInfo(MessageBundle.getString("licenceCheck.Dialog.message9"), MessageBundle.getString("licenceCheck.Dialog.title")));
        final ConnectionInfo connectionInfo = new CloudServerConfig().getConfiguration();
        CloudServerController.CONTROLLER.removeCloudServer(connectionInfo.toString());
    }

    /**
     * Restores each of the seven cached fields to its default and clears its flag; sim card data
     * goes with the devices object, which is replaced by an empty one.
     */
    private void resetData() {
        _log.info("Reset all cloud server data");
        resetCloudServerAddress();
        resetCloudServerUserInfo();
        resetCloudServerLicenseExpiration();
        resetCloudServerClientAccess();
        resetCloudServerConnectivityInfo();
        resetCloudServerConfiguration();
        resetCloudCacheDevicesInfo();
    }

    /**
     * Every reset method follows this pattern: build the default, install it under the write lock,
     * then clear the flag and unlock in finally, so the flag is cleared even when the assignment
     * path throws. The returned default is what a failing poll hands back to its own caller.
     */
    private CloudCacheDevicesInfo resetCloudCacheDevicesInfo() {
        // An empty device cache that carries only the sim card switch.
        final CloudCacheDevicesInfo cloudCacheDevicesInfo = new CloudCacheDevicesInfo(SIM_CARD_SERVICE);
        ReadWriteLock lock = locksManager.get(CacheDataType.DEVICES);
        try {
            lock.writeLock().lock();
            this.cloudCacheDevicesInfo = cloudCacheDevicesInfo;
        } catch (Exception e) {
            _log.error("could not resetCloudCacheDevicesInfo " + e.getMessage());
        } finally {
            setCacheDataReadyToUse(CacheDataType.DEVICES, false);
            lock.writeLock().unlock();
        }
        return cloudCacheDevicesInfo;
    }

    /**
     * The default is an empty map, the same value a disconnected poll stores.
     */
    private Map<String, String> resetCloudServerConfiguration() {
        final Map<String, String> cloudServerConfiguration = new HashMap<>();
        ReadWriteLock lock = locksManager.get(CacheDataType.SERVER_CONFIGURATION);

        try {
            lock.writeLock().lock();
            this.cloudServerConfiguration = cloudServerConfiguration;
        } catch (Exception e) {
            _log.error("could not resetCloudServerConfiguration " + e.getMessage());
        } finally {
            setCacheDataReadyToUse(CacheDataType.SERVER_CONFIGURATION, false);
            lock.writeLock().unlock();
        }
        return cloudServerConfiguration;
    }

    private CloudServerConnectionInfo resetCloudServerConnectivityInfo() {
        // createDisconnected is also what a disconnected poll stores, so a reset and a
        // disconnected poll differ only in the ready flag.
        final CloudServerConnectionInfo cloudServerConnectivityInfo = CloudServerConnectionInfo.createDisconnected();
        ReadWriteLock lock = locksManager.get(CacheDataType.CONNECTIVITY_INFO);
        try {
            lock.writeLock().lock();
            this.cloudServerConnectivityInfo = cloudServerConnectivityInfo;
        } catch (Exception e) {
            _log.error("could not resetCloudServerConnectivityInfo  " + e.getMessage());
        } finally {
            setCacheDataReadyToUse(CacheDataType.CONNECTIVITY_INFO, false);
            lock.writeLock().unlock();
        }
        return cloudServerConnectivityInfo;
    }

    private CloudServerLicenseInfo resetCloudServerClientAccess() {
        // This value makes verifyAccess throw and makes isClientHaveAccess return false.
        final CloudServerLicenseInfo cloudServerClientAccess = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
        ReadWriteLock lock = locksManager.get(CacheDataType.CLIENT_ACCESS_LICENSE_INFO);
        try {
            lock.writeLock().lock();
            this.cloudServerClientAccess = cloudServerClientAccess;
        } catch (Exception e) {
            _log.error("could not resetCloudServerClientAccess " + e.getMessage());
        } finally {
            setCacheDataReadyToUse(CacheDataType.CLIENT_ACCESS_LICENSE_INFO, false);
            lock.writeLock().unlock();
        }
        return cloudServerClientAccess;
    }

    private CloudServerLicenseInfo resetCloudServerLicenseExpiration() {
        final CloudServerLicenseInfo cloudServerLicenseExpiration = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
        ReadWriteLock lock = locksManager.get(CacheDataType.CLIENT_LICENSE_EXPIRATION);
        try {
            lock.writeLock().lock();
            this.cloudServerLicenseExpiration = cloudServerLicenseExpiration;
        } catch (Exception e) {
            _log.error("could not resetCloudServerLicenseExpiration " + e.getMessage());
        } finally {
            setCacheDataReadyToUse(CacheDataType.CLIENT_LICENSE_EXPIRATION, false);
            lock.writeLock().unlock();
        }
        return cloudServerLicenseExpiration;
    }

    private CloudServerUserInfo resetCloudServerUserInfo() {
        // The default is null, so callers of getCloudServerUserInfo get null after a reset and
        // also while disconnected.
        final CloudServerUserInfo userInfo = null;
        ReadWriteLock lock = locksManager.get(CacheDataType.USER_INFO);
        try {
            lock.writeLock().lock();
            this.cloudServerUserInfo = userInfo;
        } catch (final Exception e) {
            _log.error("could not resetCloudServerUserInfo " + e.getMessage());
        } finally {
            setCacheDataReadyToUse(CacheDataType.USER_INFO, false);
            lock.writeLock().unlock();
        }
        return userInfo;
    }

    private String resetCloudServerAddress() {
        // The default is null, which is also what a disconnected poll stores; device entries built
        // while it is null receive a null address.
        final String serverAddress = null;
        ReadWriteLock lock = locksManager.get(CacheDataType.SERVER_ADDRESS);
        try {
            lock.writeLock().lock();
            this.cloudServerAddress = serverAddress;
        } catch (final Exception e) {
            _log.error("could not resetCloudServerUserInfo " + e.getMessage());
        } finally {
            setCacheDataReadyToUse(CacheDataType.SERVER_ADDRESS, false);
            lock.writeLock().unlock();
        }
        return serverAddress;
    }

    private void resetCacheDataReadyToUse() {
        // Unlike resetData, this keeps the stored values and only clears the flags, so readers
        // keep working but poll on their next call while connected.
        cacheDataReadyToUse.values().forEach(ab -> ab.set(false));
    }

    //----------------------------------------------------------------------------------------------------------------//
    //------------------------------------- seta and geta for all caches fields    -----------------------------------//

    public void injectCloudServerCacheService(final CloudServerCacheService cloudService) {
        // This must happen before any public method that reaches isConnectedToCloudServer, because
        // every poll and getter does.
        this.cloudService = cloudService;
    }

    public CloudCacheDevicesInfo pollCloudServerDevicesInfo() {
        // pollAllData and fetchDevicesInfo both use this overload, which passes isMigration as
        // true.
        return pollCloudServerDevicesInfo(true);
    }

    /**
     * The work is done in two phases. First, outside the lock, it fetches the non-offline devices
     * (or an empty set when disconnected) and builds a snapshot with the server address, which can
     * itself trigger an address poll. Then, under the write lock, it installs the snapshot,
     * replays queued updates and marks DEVICES ready. Keeping the remote call outside the lock
     * leaves readers on the previous snapshot in the meantime. A failure in either phase installs
     * the empty reset instance and returns it.
     */
    public CloudCacheDevicesInfo pollCloudServerDevicesInfo(boolean isMigration) {
        ReadWriteLock lock = locksManager.get(CacheDataType.DEVICES);
        CloudCacheDevicesInfo cloudCachedevicesInfo;
        try {
            final Set<CloudServerDeviceInfo> remoteDevices = (isConnectedToCloudServer()) ? this.cloudService.getCloudServerNonOfflineDevices() : new HashSet<>();
            cloudCachedevicesInfo = new CloudCacheDevicesInfo(remoteDevices, getCloudServerAddress(), isMigration, SIM_CARD_SERVICE);
        } catch (Exception e) {
            _log.error("could not pollCloudServerDevicesInfo " + e.getMessage());
            return resetCloudCacheDevicesInfo();
        }
        try {
            lock.writeLock().lock();
            this.cloudCacheDevicesInfo = cloudCachedevicesInfo;
            // The replay has to follow the assignment because pollDeviceUpdates writes into the
            // field; updates applied before it would be lost when the old snapshot is replaced.
            pollDeviceUpdates();
            setCacheDataReadyToUse(CacheDataType.DEVICES, true);
        } catch (Exception e) {
            _log.error(e.getMessage());
            // The reset takes the write lock again while this method still holds it. That works
            // because ReentrantReadWriteLock is reentrant: the hold count goes from 1 to 2, the
            // reset's finally brings it back to 1, and the finally below releases the last hold.
            return resetCloudCacheDevicesInfo();
        } finally {
            lock.writeLock().unlock();
        }
        return cloudCachedevicesInfo;
    }

    /**
     * The caller must hold the DEVICES write lock. Each queued pair becomes a device entry built
     * from the cached address, the server device info and the agent's DeviceInfo, and then updates
     * the current snapshot.
     */
    private void pollDeviceUpdates() {
        deviceInfoUpdateQueue.forEach(pair -> {
            CloudServerDeviceInfo deviceInfo = pair.getRight();
            cloudCacheDevicesInfo.updateDevice(DeviceUtils.createDeviceEntry(cloudServerAddress, deviceInfo, pair.getLeft().getDeviceInfo()), deviceInfo);
        });
        deviceInfoUpdateQueue = new LinkedList<>();
    }

    /**
     * While DEVICES is ready, or the server is disconnected, the update goes straight into the
     * current snapshot. Otherwise it is queued so that the next snapshot picks it up. Example:
     * pollAllData clears the flags, this call arrives before the device poll finishes, the pair is
     * queued, and it is replayed right after the new snapshot is installed.
     */
    public void updateDeviceInfo(final Device agentDevice, CloudServerDeviceInfo deviceInfo) {
        ReadWriteLock lock = locksManager.get(CacheDataType.DEVICES);
        try {
            lock.writeLock().lock();
            if (isCacheDataReady(CacheDataType.DEVICES)) {
                cloudCacheDevicesInfo.updateDevice(DeviceUtils.createDeviceEntry(cloudServerAddress, deviceInfo, agentDevice.getDeviceInfo()), deviceInfo);
            } else {
                deviceInfoUpdateQueue.add(new ImmutablePair<>(agentDevice, deviceInfo));
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Uses the same two-phase shape as the device poll. While disconnected it stores null but
     * still marks USER_INFO ready, so later getters return null without polling.
     */
    public CloudServerUserInfo pollUserInfo() {
        ReadWriteLock lock = locksManager.get(CacheDataType.USER_INFO);
        CloudServerUserInfo userInfo;
        try {
            userInfo = isConnectedToCloudServer() ? this.cloudService.getCloudServerUserInfo() : null;
        } catch (final Exception e) {
            _log.error("could not pollUserInfo" + e.getMessage());
            return resetCloudServerUserInfo();
        }
        try {
            lock.writeLock().lock();
            this.cloudServerUserInfo = userInfo;
            setCacheDataReadyToUse(CacheDataType.USER_INFO, true);
        } catch (final Exception e) {
            _log.error(e.getMessage());
            return resetCloudServerUserInfo();
        } finally {
            lock.writeLock().unlock();
        }
        return userInfo;
    }


    /**
     * The stored address is also read by device polling and by pollDeviceUpdates when they build
     * device entries.
     */
    public String pollCloudServerAddress() {
        ReadWriteLock lock = locksManager.get(CacheDataType.SERVER_ADDRESS);
        String serverAddress;
        try {
            serverAddress = isConnectedToCloudServer() ? this.cloudService.getCloudServerAddress() : null;
        } catch (final Exception e) {
            _log.error("could not pollCloudServerAddress " + e.getMessage());
            return resetCloudServerAddress();
        }
        try {
            lock.writeLock().lock();
            this.cloudServerAddress = serverAddress;
            setCacheDataReadyToUse(CacheDataType.SERVER_ADDRESS, true);
        } catch (final Exception e) {
            _log.error(e.getMessage());
            return resetCloudServerAddress();
        } finally {
            lock.writeLock().unlock();
        }
        return serverAddress;
    }

    /**
     * While disconnected it stores an empty map and marks the kind ready; a fetch failure is
     * logged at warn level and resets to an empty map.
     */
    public Map<String, String> pollCloudServerConfiguration() {
        ReadWriteLock lock = locksManager.get(CacheDataType.SERVER_CONFIGURATION);
        Map<String, String> map;
        try {
            map = isConnectedToCloudServer() ? this.cloudService.getCloudServerConfiguration() : new HashMap<>();
        } catch (final Exception e) {
            _log.warn("could not pollCloudServerConfiguration " + e.getMessage());
            return resetCloudServerConfiguration();
        }
        try {
            lock.writeLock().lock();
            this.cloudServerConfiguration = map;
            setCacheDataReadyToUse(CacheDataType.SERVER_CONFIGURATION, true);
        } catch (final Exception e) {
            _log.error(e.getMessage());
            return resetCloudServerConfiguration();
        } finally {
            lock.writeLock().unlock();
        }
        return map;
    }


    /**
     * Fetch failures are logged at warn level and leave LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE
     * in place through the reset.
     */
    public CloudServerLicenseInfo pollCloudServerLicenseExpiration() {
        ReadWriteLock lock = locksManager.get(CacheDataType.CLIENT_LICENSE_EXPIRATION);
        CloudServerLicenseInfo licenseExpiration;
        try {
            licenseExpiration = isConnectedToCloudServer() ? this.cloudService.getCloudServerLicenseExpiration() : CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
        } catch (final Exception e) {
            _log.warn(e.getMessage());
            return resetCloudServerLicenseExpiration();
        }

        try {
            lock.writeLock().lock();
            this.cloudServerLicenseExpiration = licenseExpiration;
            setCacheDataReadyToUse(CacheDataType.CLIENT_LICENSE_EXPIRATION, true);
        } catch (final Exception e) {
            _log.error("could not pollCloudServerLicenseExpiration " + e.getMessage());
            return resetCloudServerLicenseExpiration();
        } finally {
            lock.writeLock().unlock();
        }
        return licenseExpiration;
    }

    public CloudServerLicenseInfo pollCloudServerClientAccess() {
        ReadWriteLock lock = locksManager.get(CacheDataType.CLIENT_ACCESS_LICENSE_INFO);
        CloudServerLicenseInfo clientAccess;
        try {
            clientAccess = isConnectedToCloudServer() ? this.cloudService.getCloudServerClientAccess() : CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
            // Logging out happens inside the fetch phase, before anything is stored, and the
            // FORCE_LOGOUT value is then cached as the client access. If the logout throws, the
            // catch stores the reset default instead.
            if (clientAccess == CloudServerLicenseInfo.LICENSE_ACCESS_FORCE_LOGOUT) {
                logoutFromCloudServer();
            }
        } catch (final Exception e) {
            _log.warn("could not pollCloudServerClientAccess " + e.getMessage());
            return resetCloudServerClientAccess();
        }
        try {
            lock.writeLock().lock();
            this.cloudServerClientAccess = clientAccess;
            setCacheDataReadyToUse(CacheDataType.CLIENT_ACCESS_LICENSE_INFO, true);
        } catch (final Exception e) {
            _log.error(e.getMessage());
            return resetCloudServerClientAccess();
        } finally {
            lock.writeLock().unlock();
        }
        return clientAccess;
    }


    /**
     * While disconnected it stores the same createDisconnected value as the reset, but marks the
     * kind ready.
     */
    public CloudServerConnectionInfo pollCloudServerConnectivityInfo() {
        ReadWriteLock lock = locksManager.get(CacheDataType.CONNECTIVITY_INFO);
        CloudServerConnectionInfo connectionInfo;
        try {
            connectionInfo = isConnectedToCloudServer() ? this.cloudService.getCloudServerConnectivityInfo() : CloudServerConnectionInfo.createDisconnected();
        } catch (final Exception e) {
            _log.error("could not pollCloudServerConnectivityInfo " + e.getMessage());
            return resetCloudServerConnectivityInfo();
        }
        try {
            lock.writeLock().lock();
            this.cloudServerConnectivityInfo = connectionInfo;
            setCacheDataReadyToUse(CacheDataType.CONNECTIVITY_INFO, true);
        } catch (final Exception e) {
            _log.error(e.getMessage());
            return resetCloudServerConnectivityInfo();
        } finally {
            lock.writeLock().unlock();
        }
        return connectionInfo;
    }

    //----------------------------------------------------------------------------------------------------------------//
    //-----------------------------------    devices cache info public functions    ----------------------------------//
    public List<CloudDeviceEntry> getCloudServerRemoteDevices() {
        ReadWriteLock lock = locksManager.get(CacheDataType.DEVICES);
        if (isCacheDataReady(CacheDataType.DEVICES)) {
            try {
                lock.readLock().lock();
                return this.cloudCacheDevicesInfo.getCloudServerRemoteDevices();
            } finally {
                lock.readLock().unlock();
            }
        } else
            return fetchCloudServerRemoteDevices();
    }

    public Map<String, String> getCloudServerConfiguration() {
        ReadWriteLock lock = locksManager.get(CacheDataType.SERVER_CONFIGURATION);
        if (isCacheDataReady(CacheDataType.SERVER_CONFIGURATION)) {
            try {
                lock.readLock().lock();
                // The stored map itself is returned, so a caller holds the same instance this
                // cache holds until the next poll or reset replaces it.
                return this.cloudServerConfiguration;
            } finally {
                lock.readLock().unlock();
            }
        } else
            return fetchCloudServerConfiguration();
    }

    public CloudServerUserInfo getCloudServerUserInfo() {
        ReadWriteLock lock = locksManager.get(CacheDataType.USER_INFO);
        if (isCacheDataReady(CacheDataType.USER_INFO)) {
            try {
                lock.readLock().lock();
                return this.cloudServerUserInfo;
            } finally {
                lock.readLock().unlock();
            }
        } else
            return fetchCloudServerUserInfo();
    }

    public CloudServerLicenseInfo getCloudServerClientAccess() {
        ReadWriteLock lock = locksManager.get(CacheDataType.CLIENT_ACCESS_LICENSE_INFO);
        if (isCacheDataReady(CacheDataType.CLIENT_ACCESS_LICENSE_INFO)) {
            try {
                lock.readLock().lock();
                return this.cloudServerClientAccess;
            } finally {
                lock.readLock().unlock();
            }
        } else
            return fetchCloudServerClientAccess();
    }

    public CloudServerLicenseInfo getCloudServerLicenseExpiration() {
        ReadWriteLock lock = locksManager.get(CacheDataType.CLIENT_LICENSE_EXPIRATION);
        if (isCacheDataReady(CacheDataType.CLIENT_LICENSE_EXPIRATION)) {
            try {
                lock.readLock().lock();
                return this.cloudServerLicenseExpiration;
            } finally {
                lock.readLock().unlock();
            }
        } else
            return fetchCloudServerLicenseExpiration();
    }

    public String getCloudServerAddress() {
        ReadWriteLock lock = locksManager.get(CacheDataType.SERVER_ADDRESS);
        if (isCacheDataReady(CacheDataType.SERVER_ADDRESS)) {
            try {
                lock.readLock().lock();
                return this.cloudServerAddress;
            } finally {
                lock.readLock().unlock();
            }
        } else
            return fetchCloudServerAddress();
    }


    public CloudServerConnectionInfo getCloudServerConnectivityInfo() {
        ReadWriteLock lock = locksManager.get(CacheDataType.CONNECTIVITY_INFO);
        if (isCacheDataReady(CacheDataType.CONNECTIVITY_INFO)) {
            try {
                lock.readLock().lock();
                return this.cloudServerConnectivityInfo;
            } finally {
                lock.readLock().unlock();
            }
        } else
            return fetchCloudServerConnectivityInfo();
    }

    /**
     * Looks the id up in the snapshot's device info map. When the kind is not ready, it polls the
     * entire device list just to answer this one id.
     */
    public CloudServerDeviceInfo getCloudServerDeviceInfo(final String deviceId) {
        ReadWriteLock lock = locksManager.get(CacheDataType.DEVICES);
        if (isCacheDataReady(CacheDataType.DEVICES)) {
            try {
                lock.readLock().lock();
                return cloudCacheDevicesInfo.getDeviceInfos().get(deviceId);
            } finally {
                lock.readLock().unlock();
            }
        } else
            return fetchCloudServerDeviceInfo(deviceId);
    }

    /**
     * There is no readiness check here: it reads whatever snapshot is installed, possibly the
     * empty one from the last reset, and never polls. The sim card and agent lookups below follow
     * the same rule.
     */
    public CloudDeviceEntry getCloudServerRemoteDevice(String deviceId) {
        ReadWriteLock lock = locksManager.get(CacheDataType.DEVICES);
        try {
            lock.readLock().lock();
            return cloudCacheDevicesInfo.getRemoteDevice(deviceId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Answered from the current snapshot only; a reset snapshot is asked about an id it has never
     * seen.
     */
    public boolean isDeviceReleasedByAdmin(String deviceId) {
        ReadWriteLock lock = locksManager.get(CacheDataType.DEVICES);
        try {
            lock.readLock().lock();
            return cloudCacheDevicesInfo.isDeviceReleasedByAdmin(deviceId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The agent addresses come from the installed snapshot as of its last poll, plus any updates
     * replayed or applied since.
     */
    public Set<String> getCloudServeRemoteAgentsIPs() {
        ReadWriteLock lock = locksManager.get(CacheDataType.DEVICES);
        try {
            lock.readLock().lock();
            return cloudCacheDevicesInfo.getCloudServeRemoteAgentsIPs();
        } finally {
            lock.readLock().unlock();
        }
    }


    /**
     * Sim card answers depend on sim data loaded into the snapshot, which pollAllData refreshes
     * only when SIM_CARD_SERVICE is on.
     */
    public List<CloudServerSim> getDeviceAllAssignsSimCards(String deviceId) {
        ReadWriteLock lock = locksManager.get(CacheDataType.DEVICES);
        try {
            lock.readLock().lock();
            return cloudCacheDevicesInfo.getDeviceAllAssignsSimCards(deviceId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * This reads the current snapshot under the read lock and never polls.
     */
    public CloudServerSim getDeviceSimCard(String deviceId) {
        ReadWriteLock lock = locksManager.get(CacheDataType.DEVICES);
        try {
            lock.readLock().lock();
            return cloudCacheDevicesInfo.getDeviceSimCard(deviceId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * This reads the current snapshot under the read lock and never polls.
     */
    public List<CloudServerSim> getDeviceSimCardsReadyToUse(String deviceId) {
        ReadWriteLock lock = locksManager.get(CacheDataType.DEVICES);
        try {
            lock.readLock().lock();
            return cloudCacheDevicesInfo.getDeviceSimCardsReadyToUse(deviceId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The match uses both the device id and the agent address, on the current snapshot only.
     */
    public CloudServerSim getSimCardFromDeviceAgent(String deviceId, String agentAddress) {
        ReadWriteLock lock = locksManager.get(CacheDataType.DEVICES);
        try {
            lock.readLock().lock();
            return cloudCacheDevicesInfo.getSimCardFromDeviceAgent(deviceId, agentAddress);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Each fetch helper logs its label and delegates to the matching poll, which marks the kind
     * ready on success, so the fallback runs once per reset or flag clear while connected.
     */
    private Map<String, String> fetchCloudServerConfiguration() {
        _log.info(String.format(CACHE_INFO_NOT_READY_MESSAGE, "Cloud server configuration"));
        return pollCloudServerConfiguration();
    }

    private CloudServerUserInfo fetchCloudServerUserInfo() {
        _log.info(String.format(CACHE_INFO_NOT_READY_MESSAGE, "Cloud server user info"));
        return pollUserInfo();
    }

    private CloudServerLicenseInfo fetchCloudServerClientAccess() {
        _log.info(String.format(CACHE_INFO_NOT_READY_MESSAGE, "Cloud server licensee access"));
        return pollCloudServerClientAccess();
    }

    private CloudServerLicenseInfo fetchCloudServerLicenseExpiration() {
        _log.info(String.format(CACHE_INFO_NOT_READY_MESSAGE, "Cloud server licensee expiration"));
        return pollCloudServerLicenseExpiration();
    }

    private String fetchCloudServerAddress() {
        _log.info(String.format(CACHE_INFO_NOT_READY_MESSAGE, "Cloud server address"));
        return pollCloudServerAddress();
    }


    private CloudServerConnectionInfo fetchCloudServerConnectivityInfo() {
        _log.info(String.format(CACHE_INFO_NOT_READY_MESSAGE, "Cloud server connectivity info"));
        return pollCloudServerConnectivityInfo();
    }

    private CloudCacheDevicesInfo fetchDevicesInfo() {
        // Uses the isMigration true overload and logs nothing itself; its two callers log before
        // calling.
        return pollCloudServerDevicesInfo();
    }

    private CloudServerDeviceInfo fetchCloudServerDeviceInfo(final String deviceId) {
        _log.info(String.format(CACHE_INFO_NOT_READY_MESSAGE, "Cloud server device info"));
        // Works on the snapshot the poll returns, which on failure is the empty reset instance.
        return fetchDevicesInfo().getDeviceInfos().get(deviceId);
    }

    private List<CloudDeviceEntry> fetchCloudServerRemoteDevices() {
        _log.info(String.format(CACHE_INFO_NOT_READY_MESSAGE, "Cloud server remote devices info"));
        // Returns the remote devices of the new snapshot, or of the empty reset instance if the
        // poll failed.
        return fetchDevicesInfo().getCloudServerRemoteDevices();
    }

    public int getOnLineDevicesCount() {
        // Reads the current snapshot directly, with no lock and no readiness check.
        return this.cloudCacheDevicesInfo.getOnlineRemoteCount();
    }

    private boolean isSimCardServiceEnable() {
        // Called only from the SIM_CARD_SERVICE field initializer, so it runs once, when the
        // constant is created.
        return StudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.SIM_CARD_SERVICE_COMPONENT_ENABLE);
    }

    public void pollCloudServerDevicesSimCardInfo() {
        // Refreshes sim data on the installed snapshot without polling devices again. It does
        // nothing when the service is off or no snapshot is installed, and it runs without taking
        // the DEVICES lock.
        if (SIM_CARD_SERVICE && this.cloudCacheDevicesInfo != null) {
            this.cloudCacheDevicesInfo.pollCloudServerDevicesSimCardInfo();
        }
    }

    private void pollSimCardsInfo() {
        // Runs the same check and call as the public method; it is the last step of pollAllData.
        if (SIM_CARD_SERVICE && this.cloudCacheDevicesInfo != null) {
            this.cloudCacheDevicesInfo.pollCloudServerDevicesSimCardInfo();
        }
    }

    @Override
    public void cloudServerAdded(String serverName, CloudServerClient client) {
        // A newly added server triggers a full refresh that clears every flag before polling.
        pollAllData();
    }

    @Override
    public void cloudServerRemoved(String serverName, CloudServerClient client) {
        // Removal restores all defaults and clears all flags; while disconnected, getters then
        // return those defaults without polling.
        resetData();
    }

    @Override
    public void cloudServerDeviceReserved(DeviceInfo deviceInfo) {
    }

    @Override
    public void cloudServerDeviceReleased(DeviceInfo deviceInfo) {
    }
}
