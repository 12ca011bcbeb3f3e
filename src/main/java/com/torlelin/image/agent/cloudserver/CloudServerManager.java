/*
 * Keeps one process-wide registry of cloud server clients and routes device reservation, SIM,
 * license and query calls to them. Connecting replaces whatever client is registered, so the map
 * holds at most one entry. A failed connect stores a shared sentinel client, which getCloudServer
 * hides as null and which the periodic monitor retries after a five-minute delay. Queries go
 * through executeWithRetries, which runs each CloudRequest on a worker pool with a doubling
 * timeout and falls back to the request's default result. Map changes take the write lock, scans
 * take the read lock, and listeners hear of server, reservation and release events.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.cloudserver.api.CloudServerReservationInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.AgentListener;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudDeviceEntry;
import com.torlelin.image.agent.cloudserver.requests.CheckLicenseExpirationRequest;
import com.torlelin.image.agent.cloudserver.requests.CheckLicenseRequest;
import com.torlelin.image.agent.cloudserver.requests.GetAllCloudApplicationsRequest;
import com.torlelin.image.agent.cloudserver.requests.GetAvailableSimCardsForAgentRequest;
import com.torlelin.image.agent.cloudserver.requests.GetCloudApplicationsRequest;
import com.torlelin.image.agent.cloudserver.requests.GetCloudServerConfigurationRequest;
import com.torlelin.image.agent.cloudserver.requests.GetConnectivityInfoRequest;
import com.torlelin.image.agent.cloudserver.requests.GetDevicesRequest;
import com.torlelin.image.agent.cloudserver.requests.GetMssbDevicesForDhmRequest;
import com.torlelin.image.agent.cloudserver.requests.GetNVProfilesRequest;
import com.torlelin.image.agent.cloudserver.requests.GetNonOfflineDevicesRequest;
import com.torlelin.image.agent.cloudserver.requests.GetUserInfoRequest;
import com.torlelin.imagestudio.ConnectionInfo;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.licenseutil.FeatureLicenseManager;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.licenseutil.LicenseUtils;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.remoting.RemoteAccessException;

@SuppressWarnings("rawtypes")
public class CloudServerManager {

	private static Logger _log = Logger.getLogger(CloudServerManager.class);
	/**
	 * Written once inside the synchronized block of getInstance; volatile so threads that skip the
	 * lock still see a fully built manager.
	 */
	private static volatile CloudServerManager instance = null;
	private CloudServerConfig settings;
	private ExecutorService workerPool;
	/**
	 * Keyed by ConnectionInfo.toString(). The ConcurrentSkipListMap keeps keys sorted, which
	 * getActiveServerKey relies on when it takes the first key. Values are live clients or the
	 * sentinel from CloudServerClient.getInstance().
	 */
	private Map<String, CloudServerClient> servers;
	/**
	 * Epoch milliseconds of the last failed connect per server key. connectServer and
	 * disposeServer write it under the write lock, and the monitor reads it under the read lock.
	 */
	private Map<String, Long> lastFailureTimes;
	/**
	 * Public static flag. It is loaded from ProjectModel when the manager is built, and
	 * blockAccess and unblockAccess mirror it back into ProjectModel.
	 */
	public static boolean accessBlocked;
	/**
	 * The attempt count, timeout and monitor period are read once at construction, so later
	 * configuration changes only affect a newly built manager.
	 */
	private final int requestAttempts;
	private final int requestTimeout;
	private final long reconnectDelay;
	private final long connectivityPeriod;
	private Long tokens;

	/**
	 * Copy-on-write, so notification iterates a snapshot: listeners may add or remove themselves
	 * during a callback, and adding the same listener twice keeps one entry.
	 */
	private Set<CloudServerListener> listeners = new CopyOnWriteArraySet<>();
	/**
	 * Non-fair read/write lock. Writers replace or remove clients; readers scan the map in the
	 * monitor and in notifyExistingServers.
	 */
	private ReadWriteLock lock;

	/**
	 * Order matters: the map, lock, settings, failure table and worker pool must exist before
	 * init, which may start a connect and schedules the monitor that uses all of them.
	 */
	private CloudServerManager() {
		servers = new ConcurrentSkipListMap<>();
		lock = new ReentrantReadWriteLock(false);
		settings = new CloudServerConfig();
		lastFailureTimes = new HashMap<>();
		workerPool = Executors.newCachedThreadPool(new CloudThreadFactory("RemoteDevicesLogicWorker"));
		accessBlocked = ProjectModel.getInstance().isCloudServerAccessBlocked();
		requestAttempts = readRequestAttempts();
		requestTimeout = readRequestTimeout();
		connectivityPeriod = readConnectivityPeriod();
		// Five minutes expressed in milliseconds, i.e. 300000. The monitor waits this long after a
		// failed connect before retrying.
		reconnectDelay = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
		init();
	}

	/**
	 * Double-checked locking. The outer check avoids locking once the manager exists; the inner
	 * check stops two racing threads from each building a manager.
	 */
	public static CloudServerManager getInstance() {
		if (instance == null) {
			synchronized (CloudServerManager.class) {
				if (instance == null) {
					instance = new CloudServerManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Fetches the current user from the active server through the retry path and compares its role
	 * with "Admin". Any failure yields false, including the case with no configured server, where
	 * getCloudServer throws on the null key.
	 */
	public static boolean isCurrentUserAdmin() {
		try {
			CloudServerManager cloudServerManager = CloudServerManager.getInstance();
			CloudServerUserInfo cloudServerUserInfo = cloudServerManager.getUserInfo(cloudServerManager.getActiveServerKey());
			return cloudServerUserInfo != null && cloudServerUserInfo.getRole().equals("Admin");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns what the active client reports from isBlocked, via isServerAvailable; false when
	 * there is no client or a call throws.
	 */
	public static boolean isCurrentServerBlocked() {
		try {
			CloudServerManager cloudServerManager = CloudServerManager.getInstance();
			return cloudServerManager.isServerAvailable(cloudServerManager.getActiveServerKey());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Holds the write lock while starting work. The stored configuration is connected
	 * asynchronously so construction does not wait on the network. The monitor is scheduled
	 * whether or not a configuration exists.
	 */
	private void init() {
		lock.writeLock().lock();
		try {
			ConnectionInfo active = settings.getConfiguration(); // reload last configuration at startup
			if (active != null) {
				// saveAsDefault is false because this configuration is already the stored one.
				// connectServer takes the write lock itself, so this task waits until init
				// releases it.
				TaskExecutor.getInstance().submit("Connect to cloud server at boot", () -> connectServer(active, false));
			}
			scheduleMonitoring();
		} finally {
			lock.writeLock().unlock();
		}
	}

	public boolean hasStoredConfiguration() {
		return settings.getConfiguration() != null;
	}

	/**
	 * Runs monitorCloudServers with no initial delay and connectivityPeriod milliseconds between
	 * runs.
	 */
	private void scheduleMonitoring() {
		TaskExecutor.getInstance().scheduleWithFixedDelay("Monitor Cloud Servers", this::monitorCloudServers, 0, connectivityPeriod, TimeUnit.MILLISECONDS);
	}

	/**
	 * Transitions are collected under the read lock first and notified afterwards, so the handlers
	 * run without holding the lock.
	 */
	private void monitorCloudServers() {
		Map<String, CloudServerClient> connected = new HashMap<>();
		Map<String, CloudServerClient> disconnected = new HashMap<>();
		collectStatusChanges(connected, disconnected);
		connected.entrySet().forEach(this::notifyConnected);
		disconnected.entrySet().forEach(this::notifyDisconnected);
	}

	private void notifyDisconnected(Map.Entry<String, CloudServerClient> entry) {
		_log.info("Cloud server at " + entry.getKey() + " got disconnected");
		handleDisconnected(entry.getKey(), entry.getValue());
	}

	private void notifyConnected(Map.Entry<String, CloudServerClient> entry) {
		_log.info("Cloud server at " + entry.getKey() + " got connected");
		handleConnected(entry.getKey(), entry.getValue());
	}

	private void handleDisconnected(String key, CloudServerClient cloudServerClient) {
	}

	private void handleConnected(String key, CloudServerClient cloudServerClient) {
	}

	/**
	 * Both maps are passed in empty. connected receives clients whose ping now succeeds after they
	 * were not connected, and disconnected receives the reverse; clients whose state did not
	 * change are left out of both.
	 */
	private void collectStatusChanges(Map<String, CloudServerClient> connected, Map<String, CloudServerClient> disconnected) {
		lock.readLock().lock();
		try {
			for (Map.Entry<String, CloudServerClient> entry : servers.entrySet()) {
				CloudServerClient server = entry.getValue();
				String serverKey = entry.getKey();
				// This is a reference comparison. It relies on getInstance returning the
				// same sentinel instance every time.
				if (server == CloudServerClient.getInstance()) {
					// Already disconnected server, retry once the reconnect delay has passed
					Long lastFailure = lastFailureTimes.get(entry.getKey());
					// Example: a failure recorded at t=0 is retried on the first monitor run after
					// t=300000 ms. A failed retry records a new time, so the wait starts again.
					if (System.currentTimeMillis() - lastFailure > reconnectDelay) {
						// Handed to the worker pool because connectServer needs the write lock,
						// which cannot be granted while this scan holds the read lock. The task
						// blocks until the scan ends and rebuilds the ConnectionInfo from its key
						// string.
						workerPool.submit(() -> {
							connectServer(new ConnectionInfo(serverKey), false);
						});
					}
				} else {
					// Compares the state known before this round with a fresh ping, and only a
					// difference is reported. For example, isConnected false with ping true puts
					// the server into connected.
					boolean wasConnected = server.isConnected();
					boolean isAlive = server.ping();
					if (wasConnected != isAlive) {
						if (isAlive) {
							connected.put(entry.getKey(), server);
						} else {
							disconnected.put(entry.getKey(), server);
						}
					}
				}
			}
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Persists the block in ProjectModel as well as the static flag, so the constructor reads the
	 * same state on the next start.
	 */
	public void blockAccess() {
		ProjectModel.getInstance().setCloudServerAccess(true);
		accessBlocked = true;
		_log.info("Access to Cloud Server is blocked until connection settings are fixed");
	}

	public void unblockAccess() {
		ProjectModel.getInstance().setCloudServerAccess(false);
		accessBlocked = false;
		_log.info("Access to Cloud Server is unblocked after successful login attempt");
	}

	public void removeCloudServer(String serverKey) {
		removeServer(serverKey);
	}

	/**
	 * Connects synchronously and saves the info as the default. Listeners then receive the new
	 * client, or null when the connect failed and the sentinel was stored.
	 */
	public void addCloudServer(ConnectionInfo info) {
		connectServer(info, true);
		notifyServerAdded(info.toString(), getCloudServer(info.toString()));
	}

	public List<String> getCloudServerKeys() {
		return servers.keySet().stream().collect(Collectors.toList());
	}

	/**
	 * Takes the lowest key in sorted order. Because connectServer keeps at most one entry, this is
	 * the single registered server, or null when none is registered.
	 */
	public String getActiveServerKey() {
		List<String> serverKeys = getCloudServerKeys();
		if(serverKeys != null && serverKeys.size()>0) {
			return serverKeys.get(0);
		}

		return  null;
	}

	/**
	 * A null key throws InternalException, which is how callers without a configured server fail.
	 * An unknown key or the failed-connect sentinel returns null.
	 */
	public CloudServerClient getCloudServer(String key) {
		if (key == null) {
			throw new InternalException(null, "Cloud Server is not configured", InternalException.USER_INPUT_ERROR);
		}
		CloudServerClient result = servers.get(key);
		if (result == CloudServerClient.getInstance()) {
			return null;
		}
		return result;
	}

	/**
	 * Replaces whatever is registered, and every previous client, sentinel included, is closed
	 * first. Exceptions from fromConnectionInfo are logged, not thrown, so callers learn of a
	 * failure only when getCloudServer returns null; the failure time is recorded for the monitor.
	 */
	private void connectServer(ConnectionInfo info, boolean saveAsDefault) {
		lock.writeLock().lock();
		try {
			if (info == null) {
				throw new IllegalArgumentException("No server data was found");
			}
			CloudServerClient server = CloudServerClient.getInstance();
			try {
				server = CloudServerClient.fromConnectionInfo(info);
			} catch (Throwable e) {
				_log.warn(e.getMessage(), e);
			}
			if (server == CloudServerClient.getInstance()) {
				lastFailureTimes.put(info.toString(), System.currentTimeMillis());
			}
			// shutdown previous ones
			servers.values().forEach(CloudServerClient::close);
			servers.clear();
			servers.put(info.toString(), server);
			// Persisted only when asked; at boot and on monitor reconnects the stored
			// configuration is not touched.
			if (saveAsDefault) {
				settings.setConfiguration(info);
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Error means a null key or nothing registered under it. Disconnected covers both the sentinel
	 * and a client whose isConnected is false.
	 */
	public ServerConnectionState getServerStatus(String serverKey) {
		if (serverKey != null && servers.containsKey(serverKey)) {
			CloudServerClient server = getCloudServer(serverKey);
			if (server != null && server.isConnected()) {
				return ServerConnectionState.Connected;
			}
			return ServerConnectionState.Disconnected;
		}
		return ServerConnectionState.Error;
	}

	/**
	 * Returns the client's isBlocked answer. A null key, an unknown key or the sentinel makes the
	 * call throw, and the result is then false.
	 */
	public boolean isServerAvailable(String serverKey) {
		try {
			return getCloudServer(serverKey).isBlocked();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Takes the third colon-separated field, e.g. "a:b:c:d" gives "c". Fewer than three fields, or
	 * a null argument, give null through the caught exception.
	 */
	public String extractServerId(String serverInfo) {
		try {
			return serverInfo.split(":")[2];
		} catch (Exception ignore) {
			return null;
		}
	}

	/**
	 * Uses the active server only; returns null when none is registered or its connect failed.
	 */
	public byte[] getSigningDataFor(String token) {
		String serverKey = getActiveServerKey();
		CloudServerClient server = serverKey != null ? getCloudServer(serverKey) : null;
		if (server != null) {
			return server.getSigningDataFor(token);
		}
		return null;
	}

	public void reserveDevice(CloudDeviceEntry entry) {
		DateTime now = new DateTime();
		reserveDeviceFor(entry, now, computeReservationEnd(now));
	}

	/**
	 * Example: a reservation made at 10:00 with the default of 8 hours ends at 18:00. The hours
	 * are read from CloudServerSettings on each call, so a change applies to later reservations.
	 */
	private DateTime computeReservationEnd(DateTime now) {
		return now.plusHours(CloudServerSettings.reservationHours);
	}

	/**
	 * The entry's pool name serves as the server key, and nothing happens when no live client is
	 * found. Start and end are written into the entry's server info before sending, so the entry
	 * keeps them even if reserveDevice throws.
	 */
	public void reserveDeviceFor(CloudDeviceEntry entry, DateTime start, DateTime end) {
		CloudServerClient server = getCloudServer(entry.getPoolName());
		if(server!=null) {
			DeviceInfo device = entry.getDevice();
			CloudServerDeviceInfo info = entry.getServerInfo();
			info.setOwnershipStart(start);
			info.setOwnershipEnd(end);
			server.reserveDevice(info);
			// The device is marked usable and listeners are told only after the server accepted
			// the reservation. If reserveDevice throws, neither happens.
			device.setUsable(true);
			notifyDeviceReserved(device);
		}
	}

	public void updateReservation(CloudDeviceEntry entry, DateTime from, DateTime to) {
		CloudServerClient server = getCloudServer(entry.getPoolName());
		if(server!=null) {
			server.updateReservation(entry, from, to);
		}
	}

	/**
	 * Any exception becomes false; a null server also ends as false through the caught exception.
	 */
	public boolean tryLoadSim(CloudServerClient server, String tenandId, CloudServerSim sim) {
		try {
			server.loadSimToDevice(tenandId, sim);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * With no active server, getCloudServer(null) throws InternalException before tryLoadSim is
	 * reached, so this call throws rather than returning false.
	 */
	public boolean loadSimToDevice(String tenandId, CloudServerSim sim) {
		return tryLoadSim(getCloudServer(getActiveServerKey()), tenandId, sim);
	}

	public boolean tryUnloadSim(CloudServerClient server, String terminalId) {
		try {
			server.unloadSimFromDevice(terminalId);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	public boolean unloadSimFromDevice(String terminalId) {
		return tryUnloadSim(getCloudServer(getActiveServerKey()), terminalId);
	}

	/**
	 * Returns an empty list when the pool's server is unknown or its connect failed.
	 */
	public Collection<CloudServerReservationInfo> getReservations(CloudDeviceEntry entry) {
		CloudServerClient server = getCloudServer(entry.getPoolName());
		if(server!=null) {
			return server.getReservations(entry);
		}
		return new ArrayList<>();
	}

	public void releaseDevice(CloudDeviceEntry entry, boolean updateLog) {
		releaseDeviceInternal(entry, true, updateLog);
	}

	/**
	 * The server-side release call runs only when updateLog is false. In both cases the device is
	 * then marked unusable and listeners are told; if releaseDevice throws, neither happens.
	 */
	public void releaseDeviceInternal(CloudDeviceEntry entry, boolean online, boolean updateLog) {
		CloudServerClient server = getCloudServer(entry.getPoolName());
		if(server!=null) {
			DeviceInfo device = entry.getDevice();
			if (!updateLog) {
				server.releaseDevice(entry.getServerInfo(), online);
			}
			device.setUsable(false);
			notifyDeviceReleased(device);
		}
	}

    /**
     * Replays an add event for each live client to one listener under the read lock, so a new
     * listener learns of servers registered before it subscribed. The sentinel is skipped.
     */
    public void notifyExistingServers(CloudServerListener callback) {
        lock.readLock().lock();
        try {
            servers.entrySet().stream()
					.filter(entry -> entry.getValue() != CloudServerClient.getInstance())
					.forEach(entry -> callback.cloudServerAdded(entry.getKey(), entry.getValue()));
		} finally {
            lock.readLock().unlock();
        }
    }

	/**
	 * Only remote devices are checked. The usable flag follows the server's answer for the
	 * device's serial number.
	 */
	public void updateReservedStatus(String serverName, DeviceInfo info) {
		if (info.isRemote()) {
			CloudServerClient server = getCloudServer(serverName);
			if (server != null) {
				boolean reserved = server.isDeviceReservedForMe(info.getSerialNumber());
				info.setUsable(reserved);
			} else {
				_log.warn("could not update reserved status for device " + info);
			}
		}
	}

	/**
	 * The checks run in order. Evaluation mode restricts even on a grid node. Grid mode or the
	 * CONNECT_TO_CLOUD feature lift the restriction. Manual mode without the feature restricts.
	 * Anything else is unrestricted.
	 */
	public boolean isRestrictedClient() {
		if (LicenseUtils.getLicenseHolder().isEvaluationMode()) {
			_log.trace("Connection to cloud is restricted (Evaluation)");
			return true;
		}
		if (ProductConfig.macGridMode) {
			_log.trace("Connection to cloud is not restricted (Grid Node)");
			return false;
		}
		if (FeatureLicenseManager.getInstance().getActiveFeatureIds().contains(LicenseFeature.CONNECT_TO_CLOUD)) {
			_log.trace("Connect to cloud feature found. Client is not cloud restricted");
			return false;
		}
		if (ProductConfig.manualMode) {
			_log.trace("Connection to cloud is restricted (Manual) without cloud feature");
			return true;
		}
		_log.trace("SeeTest automation is not cloud restricted by default");
		return false;
	}

	/**
	 * Null entries are skipped and failures are only logged, so one device that cannot be released
	 * does not stop removeServer from releasing the rest.
	 */
	private void releaseDeviceQuietly(CloudDeviceEntry entry, boolean updateLog) {
		if (entry != null) {
			try {
				releaseDevice(entry, updateLog);
			} catch (Exception e) {
				_log.warn("Couldn't release device: " + entry.getDeviceInfo().getDeviceId() + " "+e.getMessage());
			}
		}
	}

	/**
	 * Releases the server's reserved devices and tells listeners before disposeServer drops the
	 * client, and disposal runs even when that step throws. Outside manual mode updateLog is true,
	 * so releaseDeviceInternal skips the server call and only updates local state.
	 */
	private void removeServer(String serverKey) {
		CloudServerClient server = getCloudServer(serverKey);
		_log.info("Removed cloud server at " + serverKey);
		try{
			boolean updateLog = !ProductConfig.isManualMode();
			// server is null for the sentinel (see getCloudServer), which holds no reserved
			// devices; the listeners are still told of the removal.
			Set<CloudServerDeviceInfo> infos = server != null ? server.getReservedDevices() : Collections.emptySet();
			Map<String, CloudDeviceEntry> devices = DeviceUtils.toDeviceMap(infos, getActiveServerKey());
			if(infos != null){
				devices.values().forEach(e-> releaseDeviceQuietly(e, updateLog));
			}
			notifyServerRemoved(serverKey,server);
		} catch(Exception e) {
			_log.warn("Can not release all cloud server device",e);
		}
		disposeServer(serverKey);
	}

	/**
	 * Under the write lock, removes and closes the client, forgets its failure time and clears the
	 * stored configuration that init reads at startup.
	 */
	private void disposeServer(String serverKey) {
		lock.writeLock().lock();
		try {
			CloudServerClient server = servers.remove(serverKey);
			if (server != null) {
				server.close();
			}
			lastFailureTimes.remove(serverKey);
			settings.removeConfiguration();
		} finally {
			lock.writeLock().unlock();
		}
	}

	public boolean removeListener(AgentListener listener) {
		return listeners.remove(listener);
	}

	public boolean removeCloudServerListener(CloudServerListener listener){
		return listeners.remove(listener);
	}

	public boolean addCloudServerListener(CloudServerListener listener) {
		return listeners.add(listener);
	}

	/**
	 * Listeners run on the caller's thread. An exception from one stops the rest and reaches the
	 * caller, unlike server removal, which isolates each listener.
	 */
	private void notifyDeviceReserved(DeviceInfo device) {
		listeners.forEach(c -> c.cloudServerDeviceReserved(device));
	}

	private void notifyDeviceReleased(DeviceInfo device) {
		listeners.forEach(c -> c.cloudServerDeviceReleased(device));
	}

	private void notifyServerAdded(String serverKey, CloudServerClient client) {
		listeners.forEach(l -> l.cloudServerAdded(serverKey, client));
	}

	private void notifyServerRemoved(String serverKey, CloudServerClient client) {
		listeners.forEach(l -> invokeServerRemoved(serverKey, client, l));
	}

	/**
	 * A failing cloudServerRemoved is logged, and the remaining listeners are still called.
	 */
	private void invokeServerRemoved(String serverKey, CloudServerClient client, CloudServerListener l) {
		try {
			l.cloudServerRemoved(serverKey, client);
		} catch (Exception e) {
			_log.error("Failed to notify cloud server remove", e);
		}
	}

	public void setTokens(Long tokens) {
		this.tokens = tokens;
	}

	public Long getTokens(){
		return tokens;
	}

	/**
	 * Fetches the user through the retry path on each call; returns false when no user info comes
	 * back.
	 */
	public boolean isPasswordAboutToExpire(){
		CloudServerUserInfo currentUser = getUserInfo(getActiveServerKey());
		if (currentUser != null){
			return currentUser.isPasswordAboutToExpire();
		} else {
			return false;
		}
	}

	private int readRequestAttempts() {
		return StudioConfiguration.getInstance2().getIntegerProperty(ProjectProperty.REQUEST_ATTEMPTS);
	}

	private int readRequestTimeout() {
		return StudioConfiguration.getInstance2().getIntegerProperty(ProjectProperty.REQUEST_TIME_OUT_INTERVAL);
	}

	/**
	 * The integer setting is widened to long and used as the number of milliseconds between
	 * monitor runs.
	 */
	public long readConnectivityPeriod() {
		return StudioConfiguration.getInstance2().getIntegerProperty(ProjectProperty.CLOUD_SERVERS_CONNECTIVITY_PERIOD);
	}

	/**
	 * Runs up to requestAttempts attempts, with the timeout starting at requestTimeout and
	 * doubling, e.g. 1000, 2000 and 4000 ms for three attempts. The stream is lazy, so attempts
	 * run one after another and stop at the first complete result. Only a timeout while connected
	 * asks for another try. If every attempt asks for a retry, or requestAttempts is zero, the
	 * request's default result is returned.
	 */
	private Object executeWithRetries(CloudRequest request) {
		RequestResult result = IntStream.iterate(requestTimeout, t -> t * 2) // timeout
				.limit(requestAttempts) //attempts
				.mapToObj(t -> executeAttempt(request, t))
				.filter(RequestResult::isComplete)
				.findFirst().orElseGet(() -> new RequestResult(this, request.getDefaultResult()));
		return result.getResult();
	}

	/**
	 * Waits at most timeout ms for the worker's result. Errors are logged and turned into the
	 * default result with retry off, so they end the retry loop at once.
	 */
	private RequestResult executeAttempt(CloudRequest request, int timeout) {
		Future<Object> future = workerPool.submit(new RequestTask(this, request));
		try {
			Object result = future.get(timeout, TimeUnit.MILLISECONDS);
			if (future.isDone()) {
				return new RequestResult(this, result, true, false);
			}
		} catch (TimeoutException e) {
			return handleTimeout(request, timeout, future, e);
		} catch (InterruptedException e) {
			return handleRequestError(RequestExceptionType.InterruptedRequestException, request, e);
		} catch (RemoteAccessException e) {
			return handleRequestError(RequestExceptionType.RemoteAccessRequestException, request, e);
		} catch (ExecutionException e) {
			return handleRequestError(RequestExceptionType.ExecutionRequestException, request, e);
		} catch (Exception e) {
			return handleRequestError(RequestExceptionType.RequestException, request, e);
		}
		return new RequestResult(this, null, false, false);
	}

	/**
	 * Cancels with interruption to free the worker. The retry decision uses the active server's
	 * connectivity, not the request's target: if connected, the loop tries again with the doubled
	 * timeout; if not, the default result is returned.
	 */
	private RequestResult handleTimeout(CloudRequest req, int timeout, Future<?> future, TimeoutException e) {
		// terminate and retry
		future.cancel(true);
		if (isConnected()) {
			_log.warn("Reached request time out, trying request again with " + timeout + " timeout");
			return new RequestResult(this, null, false, true);
		} else {
			return handleRequestError(RequestExceptionType.TimeoutRequestException, req, e);
		}
	}

	/**
	 * Only the log message differs by reason; every case returns the request's default result,
	 * marked neither succeeded nor for retry. An ExecutionException whose message mentions
	 * RemoteAccessException is logged as a network disconnect, like a direct
	 * RemoteAccessException.
	 */
	private RequestResult handleRequestError(RequestExceptionType reason, CloudRequest request, Exception e) {
		switch (reason) {
			case InterruptedRequestException:
				_log.error("Failed to retrieve " + request.toString() + " " + e.getMessage());
				break;
			case RemoteAccessRequestException:
				_log.error("Network disconnect, Failed to retrieve " + request.toString() + " " + e.getMessage());
				break;
			case ExecutionRequestException:
				if (e.getMessage() != null && e.getMessage().contains("RemoteAccessException")) {
					_log.error("Network disconnect, Failed to retrieve " + request.toString() + " " + e.getMessage());
				} else {
					_log.error("Failed to retrieve while execution " + request.toString() + " " + e.getMessage());
				}
				break;
			case TimeoutRequestException:
				_log.warn("Failed to connect to cloud server " + request.toString() + " not succeed");
				break;
			case RequestException:
				_log.error("Failed to retrieve " + request.toString() + " " + e.getMessage());
				break;
		}

		return new RequestResult(this, request.getDefaultResult(), false, false);
	}

	/**
	 * Returns false instead of throwing when no server is configured or its connect failed.
	 */
	private boolean isConnected() {
		try {
			return getCloudServer(getActiveServerKey()).isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Goes straight to the client without the retry path, so client errors reach the caller.
	 */
	public void receiveIncomingCallForDevice(String deviceId, String incomingNumber, int duration){
		getCloudServer(getActiveServerKey()).receiveIncomingCallForDevice(deviceId, incomingNumber, duration);
	}

	public void receiveIncomingSMSForDevice(String deviceId, String incomingNumber, String message){
		getCloudServer(getActiveServerKey()).receiveIncomingSMSForDevice(deviceId, incomingNumber, message);
	}
	/**
	 * Each query below resolves its client first, so a null key throws InternalException before
	 * any attempt. After a failed connect, the request is built with a null client.
	 */
	public CloudServerLicenseInfo getLicenseInfo(String activeServerKey) {
		CloudServerClient server = getCloudServer(activeServerKey);
		return (CloudServerLicenseInfo) executeWithRetries(new CheckLicenseRequest(server));
	}

	public CloudServerUserInfo getUserInfo(String activeServerKey) {
		CloudServerClient server = getCloudServer(activeServerKey);
		return (CloudServerUserInfo) executeWithRetries(new GetUserInfoRequest(server));
	}

	public boolean isConnectedToCloudServer() {
		return isConnected(); // return last connectivity state
	}

	public Map<String, String> getCloudServerConfiguration() {
		 CloudServerClient server = getCloudServer(getActiveServerKey());
		return (Map<String, String>) executeWithRetries(new GetCloudServerConfigurationRequest(server));
	}

	public List<CloudServerDeviceInfo> getNonOfflineDevices(String serverKey) {
		CloudServerClient server = getCloudServer(serverKey);
		return (List<CloudServerDeviceInfo>) executeWithRetries(new GetNonOfflineDevicesRequest(server));
	}

	public List<CloudServerDeviceInfo> getDevices(String serverKey) {
		CloudServerClient server = getCloudServer(serverKey);
		return (List<CloudServerDeviceInfo>) executeWithRetries(new GetDevicesRequest(server));
	}

	public CloudServerLicenseInfo getLicenseExpiration(String activeServerKey) {
		CloudServerClient server = getCloudServer(activeServerKey);
		return (CloudServerLicenseInfo) executeWithRetries(new CheckLicenseExpirationRequest(server));
	}

	public CloudServerLicenseInfo getCurrentLicenseInfo() {
		return getLicenseExpiration(getActiveServerKey());
	}

	/**
	 * The logged flag also picks the path. If true, the request runs once on the calling thread
	 * with no timeout or retry; if false, it goes through executeWithRetries.
	 */
	public CloudServerConnectionInfo getServerInfo(ConnectionInfo connection, boolean logged) {
		return fetchServerInfo(connection, logged, logged);
	}

	private CloudServerConnectionInfo fetchServerInfo(ConnectionInfo connection, boolean logged, boolean thenClose) {
		if (thenClose) {
			return (CloudServerConnectionInfo) new GetConnectivityInfoRequest(connection, logged).execute();
		} else {
			return (CloudServerConnectionInfo) executeWithRetries(new GetConnectivityInfoRequest(connection, logged));
		}
	}

	public CloudServerConnectionInfo fetchServerInfoFrom(CloudServerClient server) {
		return (CloudServerConnectionInfo) executeWithRetries(new GetConnectivityInfoRequest(server, false));
	}

	public CloudServerConnectionInfo lookupServerInfo(ConnectionInfo connection) {
		return getServerInfo(connection, false);
	}

	public void sendLatestDevicesInteractions(Map<String, Date> interactions) {
		sendInteractions(getCloudServer(getActiveServerKey()), interactions);
	}

	/**
	 * No retry path here; exceptions from the client reach the caller.
	 */
	public void sendInteractions(CloudServerClient server, Map<String, Date> interactions) {
		server.sendLatestDevicesInteractions(interactions);
	}

	public List<CloudServerNVProfile> getNVProfiles() {
		return getNVProfilesFrom(getCloudServer(getActiveServerKey()));
	}

	public List<CloudServerNVProfile> getNVProfilesFrom(CloudServerClient server) {
		return (List<CloudServerNVProfile>) executeWithRetries(new GetNVProfilesRequest(server));
	}

	/**
	 * The no-key variants use the active server key; the variants taking a key or a client let
	 * callers target a specific server.
	 */
	public List<CloudServerSim> getAllSimCardForAgent(String agent) {
		return getSimCards(agent, getActiveServerKey());
	}

	public List<CloudServerSim> getSimCards(String agent, String serverKey) {
		CloudServerClient server = getCloudServer(serverKey);
		return (List<CloudServerSim>) executeWithRetries(new GetAvailableSimCardsForAgentRequest(server, agent));
	}

	public List<CloudServerMssbTerminal> getCloudServerMssbTerminal(String agent) {
		return getMssbTerminals(agent, getActiveServerKey());
	}

	public List<CloudServerMssbTerminal> getMssbTerminals(String agent, String serverKey) {
		CloudServerClient server = getCloudServer(serverKey);
		return (List<CloudServerMssbTerminal>) executeWithRetries(new GetMssbDevicesForDhmRequest(server, agent));
	}

	public List<CloudServerApplicationInfo> getCloudApplications() {
		return getApplications(getActiveServerKey());
	}

	public List<CloudServerApplicationInfo> getApplications(String serverKey) {
		CloudServerClient server = getCloudServer(serverKey);
		return (List<CloudServerApplicationInfo>) executeWithRetries(new GetCloudApplicationsRequest(server));
	}

	public List<CloudServerApplicationInfo> getAllCloudApplications() {
		return getAllApplications(getActiveServerKey());
	}

	public List<CloudServerApplicationInfo> getAllApplications(String serverKey) {
		CloudServerClient server = getCloudServer(serverKey);
		return (List<CloudServerApplicationInfo>) executeWithRetries(new GetAllCloudApplicationsRequest(server));
	}
}
