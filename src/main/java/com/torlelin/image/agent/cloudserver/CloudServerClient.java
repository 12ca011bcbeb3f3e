/*
 * Wraps a remote cloud server facade for an image agent. It builds a connection from host, port,
 * credentials and login project, then offers device ownership checks, reservation, app install,
 * licensing, profile, SIM and telephony calls. Almost every remote call first checks the shared
 * blocked flag on CloudServerManager; on BadCredentialsException or LockedException it blocks all
 * access through the manager and rethrows, so one auth failure stops later calls from every
 * client. Ownership checks compare a device's owner fields with the username, the local host name
 * and address resolved at construction, and the login project id. refreshConnectionInfo probes the
 * server version and current user to derive a connection state and error type, updating the
 * connected flag and the static cloudVersion that releaseDevice reads to pick its call form.
 * Instrumentation, keystore upload, server license check and access key go through a fresh
 * CloudServerAPICaller built from the same stored credentials.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.config.ProductConfig;
import com.torlelin.cloudagent.api.GlobalTrustConf;
import com.torlelin.cloudserver.api.AudioLineInfo;
import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.cloudserver.api.CloudServerClientFactory;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerFacade;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.cloudserver.api.CloudServerProjectInfo;
import com.torlelin.cloudserver.api.CloudServerReservationInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.cloudserver.api.NVStats;
import com.torlelin.cloudserver.api.RestrictedAppInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.device.block.ActivityBlock;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.instrumentation.android.SigningCredentials;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudserver.simcard.CloudServerCache;
import com.torlelin.image.agent.cloudagent.CloudDeviceEntry;
import com.torlelin.imagestudio.ConnectionInfo;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.EncryptUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.remoting.RemoteInvocationFailureException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.LockedException;

import sun.security.validator.ValidatorException;

/**
 * Clients made by fromConnectionInfo are not cached here; only getInstance keeps one shared
 * client, and it has no host or credentials.
 */
public class CloudServerClient {


	private static final Logger _log = Logger.getLogger(CloudServerClient.class);
	
	/**
	 * Created on the first getInstance call with null host and port, so setUpConnection creates no
	 * facade for it.
	 */
	private static CloudServerClient instance = null;

	/**
	 * Static, so shared by every client: written by refreshConnectionInfo with the last server
	 * version it read and read by releaseDevice and getCloudVersion.
	 */
	private static String cloudVersion;

	/**
	 * 10 * 60 * 1000 = 600000 ms, i.e. ten minutes for a response; the connect timeout below is 10
	 * * 1000 = 10000 ms, ten seconds. Both go to the factory in createFacade.
	 */
	private static final int RESPONSE_TIMEOUT_MS = 10 * 60 * 1000;
	private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
	/**
	 * Read once during class initialization; when true, fromConnectionInfo ignores its argument
	 * and returns the shared instance. It relies on _log being declared above, since static fields
	 * initialize in source order and readWorkOnlyLocally may log.
	 */
	public static final boolean workOnlyLocally = readWorkOnlyLocally();
	/**
	 * Makes connection failures log at error level once; cleared after a successful user lookup in
	 * refreshConnectionInfo and consulted by logApplicationsError.
	 */
	private boolean errorLogged = false;
	private boolean secure;
	/**
	 * Set to true by the constructor before any server contact, then overwritten by
	 * refreshConnectionInfo and ping.
	 */
	private boolean connected;
	private String serverHost;
	private String serverPort;
	/**
	 * May be replaced with the server-reported name in refreshConnectionInfo; isOwnerUser calls
	 * equals on it, so it must be non-null whenever ownership is checked.
	 */
	private String username;
	/**
	 * Filled, together with localHostAddress, by resolveLocalHost at the end of construction; both
	 * are accepted as a device's owner host, and the name is what claimReservationHost and
	 * reserveDevice send.
	 */
	private String localHostName;
	private String localHostAddress;
	/**
	 * Rules used by isOwnerProjectMatch: null or "0" matches no owned project, an empty string
	 * matches any, otherwise it must equal the owner project id as a decimal string.
	 */
	private String loginProjectId;
	private CloudServerFacade serverFacade;
	/**
	 * Holds a token when tokenAuth is true, otherwise a password that may be encrypted; it is
	 * passed as stored to CloudServerAPICaller and CloudServerConnection.
	 */
	private String auth;
	
	/**
	 * fromConnectionInfo fills this from ConnectionInfo.isRecording().
	 */
	private boolean tokenAuth;


	/**
	 * Cached on the first getAccessKey call that returns non-null.
	 */
	private String accessKey;

	/**
	 * Order matters: the trusted host is registered before setUpConnection creates the facade, and
	 * connected is set before the first remote call in applyReservationHours. Only
	 * resolveLocalHost can make construction fail.
	 */
	private CloudServerClient(String serverHost, String serverPort, String username, String auth, boolean secure, String loginProjectId,boolean tokenAuth) {
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.username = username;
		this.auth = auth;
		this.tokenAuth = tokenAuth;
		
		this.secure = secure;
		this.loginProjectId = loginProjectId;
		if(secure) {
			_log.debug("Adding trusted host: " + serverHost);
			GlobalTrustConf.instance().addTrustedHost(serverHost);
		}

		// setUpConnection catches every Throwable, so construction continues even when the facade
		// or credentials could not be set up.
		setUpConnection(true);
		// Set without contacting the server; a later refreshConnectionInfo or ping replaces it
		// with the real state.
		connected = true;
		// The first remote call; any failure, including a blocked manager or a null facade, is
		// only logged as a warning.
		applyReservationHours();
		// Runs last, and an IllegalStateException from it propagates out of the constructor, so no
		// client is returned if the local host cannot be resolved.
		resolveLocalHost();
	}

	/**
	 * Does two separate getLocalHost lookups, each mapped to IllegalStateException with its own
	 * message.
	 */
	private void resolveLocalHost() {
		try {
            localHostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("Could not retrieve hostname for local machine");
        }

		try {
			localHostAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			throw new IllegalStateException("Could not retrieve ip address for local machine");
		}
	}

	/**
	 * Outside local mode each call builds a new client, which contacts the server during
	 * construction; the numeric port is turned into a string with String.valueOf.
	 */
	public static CloudServerClient fromConnectionInfo(ConnectionInfo connectionInfo) {
		if (workOnlyLocally) {
			return getInstance();
		}

		return new CloudServerClient(connectionInfo.getHost(), String.valueOf(connectionInfo.getPort()),connectionInfo.getUserName(),connectionInfo.getAuth(),connectionInfo.isSecure(), connectionInfo.getLoginProjectId(),connectionInfo.isRecording());
	}

	/**
	 * Returns the lazily created shared client with all connection fields null and tokenAuth
	 * false.
	 */
	public static CloudServerClient getInstance() {
		if (instance == null) {
			instance = new CloudServerClient(null, null, null, null, false, null,false);
		}
		

		return instance;
	}

	/**
	 * Acts only when both host and port are set. A non-numeric port makes Integer.parseInt throw
	 * before any assignment, so serverFacade keeps its old value and the error is only logged.
	 * persist is forwarded only in password mode.
	 */
	public void setUpConnection(boolean persist) {
		try {
			if (serverHost != null && serverPort != null) {
				serverFacade = createFacade(Integer.parseInt(serverPort));
				// From here on every facade call goes through the wrapper returned by
				// LongOperationDetector.newInstance rather than the factory's object.
				serverFacade = com.torlelin.utils.LongOperationDetector.newInstance(serverFacade);
				
				// In token mode auth is passed alone; username, login project and persist are not
				// sent.
				if(tokenAuth) {
					CloudServerClientFactory.setCredentials(auth);
				}else {
					String pass = null;
					
					// Any decryption failure makes the stored value be used as a plain password;
					// in macGridMode this is logged at debug level, otherwise as a warning with
					// the stack trace.
					try {
						pass = EncryptUtils.decrypt(auth, "ENCRYPTION_KEY");
					} catch (Exception e) {
						if (ProductConfig.macGridMode) {
							_log.debug("Could not decrypt password. Assuming plain password");
						} else {
							_log.warn("Assuming plain password", e);
						}
						pass = auth;
					}
					CloudServerClientFactory.setCredentials(username, pass,loginProjectId,persist);
				}

			}
		} catch (Throwable t) {
			// Callers get no signal of failure; only the message and stack trace are logged.
			_log.warn(t.getMessage(), t);
		}
	}

	/**
	 * Passes the ten-second connect and ten-minute response timeouts and the secure flag with the
	 * stored host.
	 */
	private CloudServerFacade createFacade(Integer port) {
		return CloudServerClientFactory.create(serverHost, port, CONNECT_TIMEOUT_MS, RESPONSE_TIMEOUT_MS, this.secure);
	}

	/**
	 * A null user, or a RuntimeException from getTokens, sets the manager's tokens to null instead
	 * of leaving the previous ones in place.
	 */
	private void applyTokens(CloudServerUserInfo userInfo, CloudServerManager manager) {
		if (userInfo == null) {
			manager.setTokens(null);
		} else {
			try {
				manager.setTokens(userInfo.getTokens());
			} catch (RuntimeException e) {
				manager.setTokens(null);
			}
		}
	}

	/**
	 * On any failure CloudServerSettings keeps whatever reservation hours it already had.
	 */
	private void applyReservationHours() {
		try {
			CloudServerSettings.setReservationHours(getDefaultReservationHours());
		} catch (Throwable throwable) {
			_log.warn("Can't change default reservation time: " + throwable.getMessage());
		}
	}

	/**
	 * Fetches the full device list through getDevices, so a blocked manager or auth failure
	 * propagates, and keeps those that pass isReservedForMe.
	 */
	public Set<CloudServerDeviceInfo> getReservedDevices() {
		return getDevices().stream().filter(this::isReservedForMe).collect(Collectors.toSet());
	}

	/**
	 * Uses the cached device info and never claims the reservation host.
	 */
	public boolean isDeviceReservedForMe(String deviceID) {
		return checkDeviceReserved(deviceID, false, true);
	}

	/**
	 * Checks whether the given device is reserved for this Image agent host (machine/user).
	 *
	 * @param deviceID            the id of the device
	 * @param claimIfReserved     if the device's owner host is "NO_HOST", claims it for this agent
	 * @param useDeviceStatusFile looks the device up in the device info cache instead of the device list
	 * @return {@code true} if and only if the device is reserved to this agent.
	 */
	public boolean checkDeviceReserved(String deviceID, boolean claimIfReserved, boolean useDeviceStatusFile) {
		// The list path asks the server for all devices; the cache path below makes no server call
		// unless it claims.
		if (!useDeviceStatusFile) {
			return checkDeviceReservedFromList(deviceID, claimIfReserved);
		}

		// A device missing from CloudServerCache counts as not reserved.
		CloudServerDeviceInfo deviceInfo = CloudServerCache.CACHE.getCloudServerDeviceInfo(deviceID);

		if (deviceInfo != null && isReservedForMe(deviceInfo)) {
			if (claimIfReserved) {
				// Only called once the device is known to be reserved for this agent, so a claim
				// never takes a device from another user.
				claimReservationHost(deviceID, deviceInfo);
			}

			return true;
		}

		return false;
	}

	/**
	 * Checks whether the given device is reserved for this Image agent host (machine/user).
	 * Always checks on the client from the list of devices from getDevices().
	 *
	 * @param deviceID            the id of the device
	 * @param claimIfReserved     if the device's owner host is "NO_HOST", claims it for this agent
	 * @return {@code true} if and only if the device is reserved to this agent.
	 */
	public boolean checkDeviceReservedFromList(String deviceID, boolean claimIfReserved) {

		// deviceID must be non-null because equals is called on it; the first device with that id
		// that is also reserved for this agent wins.
		Optional<CloudServerDeviceInfo> matchingDevice = getDevices().stream()
			.filter(device -> deviceID.equals(device.getDeviceId()))
			.filter(this::isReservedForMe)
			.findFirst();

		if (matchingDevice.isPresent()) {
			if (claimIfReserved) {
				claimReservationHost(deviceID, matchingDevice.get());
			}

			return true;
		}

		return false;
	}

	/**
	 * Acts only when the owner host is the literal "NO_HOST"; it sets the host on the server to
	 * localHostName but does not update the passed info object, and any failure leaves the
	 * caller's true result unchanged.
	 */
	private void claimReservationHost(String deviceID, CloudServerDeviceInfo info) {
		if ("NO_HOST".equals(info.getOwnerHost())) {
			try {
				serverFacade.setCurrentReservationHost(deviceID, localHostName);
			} catch (Throwable th) { // failures are ignored

			}
		}
	}

	/**
	 * Reads only the cache; a device counts as owned when it has any non-empty owner username,
	 * whatever its host or project.
	 */
	public boolean isDeviceOwned(String deviceID) {
		CloudServerDeviceInfo CloudServerDeviceInfo = CloudServerCache.CACHE.getCloudServerDeviceInfo(deviceID);

		if (CloudServerDeviceInfo != null && hasOwner(CloudServerDeviceInfo))
			return true;

		return false;
	}

	/**
	 * Unlike isReservedForMe, the owner host is ignored: only user and project must match.
	 */
	public boolean isDeviceOwnedByMe(String deviceID) {
		CloudServerDeviceInfo CloudServerDeviceInfo = CloudServerCache.CACHE.getCloudServerDeviceInfo(deviceID);

		if (CloudServerDeviceInfo != null && isOwnedByMe(CloudServerDeviceInfo))
			return true;

		return false;
	}

	/**
	 * All three must hold. Example: owner username equal to ours, owner host "NO_HOST" and no
	 * owner project gives true; the same device with owner project 42 and login project "0" gives
	 * false.
	 */
	public boolean isReservedForMe(CloudServerDeviceInfo device) {
		return isOwnerUser(device) && isOwnerHost(device) && isOwnerProjectMatch(device);
	}

	private boolean isOwnerUser(CloudServerDeviceInfo device) {
		// A null owner username gives false; a null client username would throw here.
		return username.equals(device.getOwnerUsername());
	}

	private boolean isOwnerHost(CloudServerDeviceInfo device) {

		// Accepts the placeholder "NO_HOST", the local host name or the local IP address, compared
		// by exact string equality.
		return Arrays.asList("NO_HOST", localHostName, localHostAddress).contains(device.getOwnerHost());
	}

	/**
	 * Null and empty owner usernames both mean no owner.
	 */
	public boolean hasOwner(CloudServerDeviceInfo device) {
		if (device.getOwnerUsername() == null || device.getOwnerUsername().isEmpty())
			return false;
		return true;
	}

	public boolean isOwnedByMe(CloudServerDeviceInfo device) {

		if (isOwnerUser(device) && isOwnerProjectMatch(device))
			return true;
		return false;
	}

	/**
	 * Example traces: owner project null gives true whatever the login project; owner 42 with
	 * login null or "0" gives false; login "" gives true; login "42" gives true and "7" false.
	 */
	private boolean isOwnerProjectMatch(CloudServerDeviceInfo device) {
		String ownerProjectId = getOwnerProjectId(device);

		if (ownerProjectId == null) {
			return true;
		}

		if (loginProjectId == null || loginProjectId.equals("0")) {
			return false;
		}

		return loginProjectId.isEmpty() || loginProjectId.equals(ownerProjectId);
	}

	/**
	 * Converts the Long id to its decimal string so it can be compared with the string
	 * loginProjectId.
	 */
	private String getOwnerProjectId(CloudServerDeviceInfo device) {
		Long ownerProjectId = null;
		
		// a failure to read the owner project is treated as no owner project
		try {
			ownerProjectId = device.getOwnerProjectId();
		} catch (Exception ignore) {
		}
		
		return ownerProjectId == null ? null : String.valueOf(ownerProjectId);
	}

	/**
	 * Same as refreshConnectionInfo(false), so it fails fast with an error state while access is
	 * blocked.
	 */
	public CloudServerConnectionInfo getConnectionInfo() {
		return refreshConnectionInfo(false);
	}

	/**
	 * With a null facade nothing is contacted: the result is DISCONNECTED with null error and
	 * version, and connected becomes false. Otherwise it reads the version, then the current user,
	 * maps the account status or exception to a CloudServerError, and for a connected user fetches
	 * projects to decide between CONNECTED and NEED_TO_SELECT_PROJECT.
	 */
	public CloudServerConnectionInfo refreshConnectionInfo(boolean skipCheckNotBlocked) {
		CloudServerUserInfo userInfo = null;
		CloudServerManager manager = null;
		CloudServerError errorType = null;
		boolean isConnected = false;
		String serverVersion = null;
		if (serverFacade != null) {
			try {
				// Skipping the check lets a caller probe the server while access is blocked; the
				// blocked case otherwise lands in the generic catch as GENERAL_FAILURE.
				if (!skipCheckNotBlocked)
					checkNotBlocked();
				serverVersion = serverFacade.getVersion();

				// When VersionCompatibility says the version is outside 0.0 to 9.4, the facade and
				// credentials are rebuilt before the user lookup.
				if (!VersionCompatibility.isVersionInRange(serverVersion, "0.0", "9.4")) {
					setUpConnection(true);
				}

				// Stored even if the account check below later fails, so releaseDevice sees the
				// version of any reachable server.
				cloudVersion = serverVersion;

				try {
					userInfo = serverFacade.getCurrentUser();
					// Replaces the configured username with the server's, which is the name later
					// ownership checks compare against.
					username = userInfo.getUsername();
				} catch (Exception e) {
					_log.error("Could not get current user info from cloud");
					throw e;
				}

				// Only the final branch marks the client connected. A null project count skips the
				// zero check, so such a user is treated as connected.
				if ("Expired".equals(userInfo.getAccountStatus())) {
					errorType = CloudServerError.ACCOUNT_EXPIRED;
				} else if ("New".equals(userInfo.getAccountStatus())) {
					errorType = CloudServerError.ACCOUNT_TEMPORARY;
				} else if ("NonAdminUnlicensed".equals(userInfo.getAccountStatus())) {
					errorType = CloudServerError.ACCOUNT_NEEDS_ADMIN_PACKAGE;
				} else if (userInfo.getNumberOfProjects() != null && userInfo.getNumberOfProjects() == 0) {
					errorType = CloudServerError.NOT_ASSIGNED_TO_PROJECT;
				} else {
					isConnected = true;
					// The constructor already set connected to true, so the first successful
					// refresh after construction logs nothing here.
					if (!connected) {
						_log.info("Cloud server at " + getServerHost() + " is connected, version: " + serverVersion);
					}
				}
				// Cleared even when an account error type was chosen, since the server itself
				// answered.
				errorLogged = false;

			} catch (LockedException e) {
				// A locked account blocks access for every client; the first occurrence logs at
				// error level, later ones only warn.
				errorType = CloudServerError.ACCOUNT_LOCKED;
				if (!errorLogged) {
					_log.error("Cannot connect to cloud server " + e.getMessage());
					errorLogged = true;
				} else {
					_log.warn("Cannot connect to cloud server: " + e.getMessage());
				}
		        serverVersion = null;
		        manager = CloudServerManager.getInstance();
		        manager.blockAccess();
			} catch (Exception e) {
				// Exceptions are classified by message text and cause chain: "admin license
				// package" in the message and "status code = 401" in the cause's message block
				// access, while security and general failures do not.
				if (e.getMessage() != null && e.getMessage().contains("admin license package")) {
					errorType = CloudServerError.ACCOUNT_NEEDS_ADMIN_PACKAGE;
					manager = CloudServerManager.getInstance();
                    manager.blockAccess();
				} else if (e.getCause() != null && e.getCause().getMessage() != null
						&& e.getCause().getMessage().contains("status code = 401")) {
					errorType = CloudServerError.BAD_CREDENTIALS;
					manager = CloudServerManager.getInstance();
                    manager.blockAccess();
				} else if (e.getCause() != null && e.getCause().getCause() instanceof GeneralSecurityException) {
					errorType = CloudServerError.SECURITY_EXCEPTION;
					Throwable cause = e.getCause().getCause();
					// The full stack trace is logged here and errorLogged set, so the generic
					// error log below is skipped for this case.
					if (cause instanceof ValidatorException) {
						_log.error("unable to find valid certification path to requested target", e);
						errorLogged = true;
					}
				} else {
					errorType = CloudServerError.GENERAL_FAILURE;
				}

				if (!errorLogged) {
					_log.error("Cannot connect to cloud server " + e.getMessage());
					errorLogged = true;
				}
		        serverVersion = null;
			}
		}
		// Runs on every path, including a null facade, so connected always reflects this refresh.
		connected = isConnected;

		ConnectionState connectionState;

		Collection<CloudServerProjectInfo> projects = null;
		CloudServerProjectInfo lastProject = null;

		if (connected) {
			try {

				// A user with more than one project and no login project must pick one; the last
				// used project, when found in the list, is returned as the suggestion.
				if (userInfo != null && userInfo.getNumberOfProjects() > 1 && userInfo.getLoginProjectId() == null) {
					connectionState = ConnectionState.NEED_TO_SELECT_PROJECT;
					projects = serverFacade.getCurrentUserProjects();


					String lastLoginProjectId = null;
						
					try {
						// A missing last project id throws on toString and is left null, so no
						// project matches and lastProject stays null.
						lastLoginProjectId = userInfo.getLastLoginProjectId().toString();
					} catch (Exception e) { }


						for (CloudServerProjectInfo project : projects) {
							if (project.getId().equals(lastLoginProjectId)) {
								lastProject = project;
								break;
							}
						}
					
				} else {
					projects = serverFacade.getCurrentUserProjects();
					connectionState = ConnectionState.CONNECTED;
				}
			} catch (Exception e) {
				// Any failure while fetching projects still reports CONNECTED, with projects left
				// as whatever was assigned before the failure.
				_log.warn("Probably connecting to older cloud version: " + e.getMessage());
				connectionState = ConnectionState.CONNECTED;
			}
		} else {
			connectionState = ConnectionState.DISCONNECTED;
		}

		return new CloudServerConnectionInfo(connectionState, errorType, serverVersion, projects, lastProject);
	}
	
	/**
	 * Success means a non-null version; any exception, including a null facade, gives false. The
	 * finally block makes every ping update the connected flag.
	 */
	public boolean ping() {
		boolean pingSuccess = false;

		try {
			String version = serverFacade.getVersion();
			pingSuccess = version != null;
		} catch (Exception e) {
			pingSuccess = false;
		} finally {
			this.connected = pingSuccess;
		}

		return pingSuccess;
	}

	/**
	 * Returns whichever client the manager holds under its active server key.
	 */
	public static CloudServerClient getCurrentClient() {
		CloudServerManager manager = CloudServerManager.getInstance();
		return manager.getCloudServer(manager.getActiveServerKey());
	}

	/**
	 * Any Throwable while reading the property, for example an uninitialized configuration, is
	 * logged and local mode defaults to false.
	 */
	private static boolean readWorkOnlyLocally() {
		try {
			return StudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.WORK_ONLY_LOCALLY);
		} catch (Throwable e) {
			_log.error("Could not read app-property " + ProjectProperty.WORK_ONLY_LOCALLY.toString());
		}
		return false;
	}

	/**
	 * The flag is static on CloudServerManager, so once any client blocks access every client's
	 * calls throw InternalException here.
	 */
	private void checkNotBlocked() {
		if (CloudServerManager.accessBlocked) {
	        throw new InternalException(null, "Access to Cloud Server was blocked", InternalException.USER_INPUT_ERROR);
	    }
	}

	public boolean isBlocked() {
		return CloudServerManager.accessBlocked;
	}

	/**
	 * Only closes the facade; connected and serverFacade keep their values.
	 */
	public void close() {
		if (serverFacade != null) {
			CloudServerClientFactory.closeClient(serverFacade);
		}
	}

	/**
	 * The passed info is changed before the server call so the request carries this agent's user,
	 * host and the current time. On auth failure access is blocked and the changes stay; on any
	 * other failure owner user and host are reverted, ownership start and end are set to null, and
	 * the exception is rethrown.
	 */
	public void reserveDevice(CloudServerDeviceInfo deviceInfo) {
	    String prevUsername = deviceInfo.getOwnerUsername();
		String prevHost = deviceInfo.getOwnerHost();
		deviceInfo.setOwnerUsername(getUsername());
		deviceInfo.setOwnerHost(localHostName);
		deviceInfo.setCurrentTimeInMillis(new DateTime().getMillis());
		try {
			checkNotBlocked();
			serverFacade.reserveDevice(deviceInfo.getDeviceId(), deviceInfo.getOwnerUsername(), deviceInfo.getOwnerHost(),
					deviceInfo.getOwnershipStart(), deviceInfo.getOwnershipEnd(), System.currentTimeMillis());
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
		} catch (Exception e) {
            deviceInfo.setOwnerUsername(prevUsername);
		    deviceInfo.setOwnerHost(prevHost);
            deviceInfo.setOwnershipStart(null);
            deviceInfo.setOwnershipEnd(null);
            throw e;
		}
	}

	public void releaseDevice(CloudServerDeviceInfo device, boolean returnToShared) {
		try {
			checkNotBlocked();
			// A null cloudVersion, meaning no successful refresh yet, selects the newer call that
			// passes returnToShared.
			boolean isOldCloudVersion = cloudVersion != null &&
					VersionCompatibility.isVersionInRange(cloudVersion, "0.0", "8.6");
			if(isOldCloudVersion) {
				serverFacade.releaseDevice(device.getDeviceId(), device.getOwnerUsername(), device.getOwnerHost(), System.currentTimeMillis());
			} else {
				serverFacade.releaseDevice(device.getDeviceId(), device.getOwnerUsername(), device.getOwnerHost(), System.currentTimeMillis(), returnToShared);
			}
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        } catch (Exception e) {
			// Failures other than auth errors are printed and not rethrown, so the caller cannot
			// tell the release failed.
			e.printStackTrace();
		}
	}

	/**
	 * Like most calls below, only auth exceptions are intercepted to block access; every other
	 * exception, including InternalException from checkNotBlocked, propagates.
	 */
	public void uninstallCloudApplication(String app, String version, boolean uninstallForAllUsers) {
		try {
			checkNotBlocked();
			serverFacade.uninstallCloudApplication(app, version, uninstallForAllUsers);
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	/**
	 * Asks the server for the bundle id of the named application version.
	 */
	public String getBundleId(final String applicationName, final String applicationVersion) {
		try {
			checkNotBlocked();
			return serverFacade.getBundleIdForApplication(applicationName, applicationVersion);
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	/**
	 * Returns the default denied status on failure; a NoSuchMethodException cause is read as an
	 * incompatible server. InternalException from a blocked manager is unchecked, so it lands in
	 * the generic catch and the default status is returned.
	 */
	public CloudServerLicenseInfo checkLicenseExpiration() {

		CloudServerLicenseInfo licenseStatus = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
		try {
			checkNotBlocked();
			licenseStatus = serverFacade.checkLicenseExpiration();
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
		} catch (Exception exception) {
			if (exception.getCause() != null && exception.getCause() instanceof NoSuchMethodException) {
				_log.error("Cannot check license on cloud server, cloud server version is incompatible");
				licenseStatus = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_INCOMPATIBLE_VERSION;
			} else {
				_log.error("Cannot check license on cloud server");
			}
		}

		return licenseStatus;
	}

	/**
	 * Same flow as checkLicenseExpiration for the given license map, but errors are logged with
	 * their stack trace.
	 */
	public CloudServerLicenseInfo checkLicense(final Map<String, String> licenses) {
		CloudServerLicenseInfo licenseStatus = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
		try {
			checkNotBlocked();
			licenseStatus = serverFacade.checkLicense(licenses);
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
		} catch (Exception exception) {
			if (exception.getCause() != null && exception.getCause() instanceof NoSuchMethodException) {
				_log.error("Cannot check license on cloud server, cloud server version is incompatible", exception);
				licenseStatus = CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_INCOMPATIBLE_VERSION;
			} else {
				_log.error("Cannot check license on cloud server", exception);
			}
		}

		return licenseStatus;
	}

	/**
	 * Any failure other than auth errors returns true, including the InternalException thrown
	 * while access is blocked.
	 */
	public boolean isClientVersionSupported(String version) {
	    try {
	        checkNotBlocked();
	        return serverFacade.isClientVersionSupported(version);
	    } catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        } catch (Exception ex) {
            // old cloud server
            _log.info("Couldn't verify cloud's support, assuming a version under 8.7");
            return true;
        }
    }

	/**
	 * Returns an empty list on failure; the error is logged only when the client counts as
	 * connected, so a disconnected client fails quietly.
	 */
	public Collection<CloudServerApplicationInfo> getApplications() {
		Collection<CloudServerApplicationInfo> applications = new LinkedList<>();
		try {
			checkNotBlocked();
			applications = serverFacade.getApplications();
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
		} catch (Exception exception) {
		    if (isConnected()) {
                logApplicationsError(exception);
            }
		}
		return applications;
	}

	/**
	 * The RemoteInvocationFailureException catch must stay before the generic Exception catch or
	 * it would never be reached.
	 */
	public Collection<CloudServerApplicationInfo> getAllApplications() {
		Collection<CloudServerApplicationInfo> applications = new LinkedList<>();
		try {
			checkNotBlocked();
			applications = serverFacade.getAllApplications();
        } catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
		} catch (RemoteInvocationFailureException e) {
			// fall back to the applications of the logged-in user
			applications = getApplications();
        } catch (Exception exception) {
		    if (isConnected()) {
                logApplicationsError(exception);
            }
		}
		return applications;
	}

	/**
	 * Does not set errorLogged, so the level depends on whether refreshConnectionInfo has already
	 * logged an error.
	 */
	private void logApplicationsError(Exception exception) {
		if (!errorLogged) {
            _log.error("Cannot get cloud applications");
        } else {
            _log.warn("Cannot get cloud applications: " + exception.getMessage());
        }
	}

	/**
	 * Custom signing credentials are rejected before any server contact unless signWithInsights is
	 * true.
	 */
	public void installCloudApplication(String name, String version, String path, boolean signWithInsights, boolean keepData, SigningCredentials androidSigningCredentials) {
		if (androidSigningCredentials != null && !signWithInsights)
			throw new RuntimeException("Custom Key Store can be used only when instrumenting");
		
		try {
			checkNotBlocked();
			String serverVersion = serverFacade.getVersion();
			// For servers in the 0.0 to 11.1 range the older call is used, which ignores both the
			// version argument and any custom keystore.
			if (VersionCompatibility.isVersionInRange(serverVersion, "0.0", "11.1" )) {
				serverFacade.installCloudApplication(name, path, signWithInsights, keepData);
			} else {
				String keystorePath = null;
				if (androidSigningCredentials != null) {
					// The keystore is uploaded first through a separate API caller, and the server
					// path it returns is passed to the install call.
					keystorePath = uploadCustomKeystore(androidSigningCredentials.getKeystorePath(),
							androidSigningCredentials.getKeystorePassword(),
							androidSigningCredentials.getKeyAlias(), 
							androidSigningCredentials.getKeyPassword());
				}
				serverFacade.installCloudApplicationByNameAndVersion(name, version, path, signWithInsights, keepData, keystorePath);
			}
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	/**
	 * Picks among four install calls by server version and whether custom signing credentials were
	 * given.
	 */
	public void installCloudApplicationById(long id, String path, boolean signWithInsights, boolean keepData, SigningCredentials androidSigningCredentials) {
		if (androidSigningCredentials != null && !signWithInsights)
			throw new RuntimeException("Custom Key Store can be used only when instrumenting");
		try {
			checkNotBlocked();
			
			String serverVersion = serverFacade.getVersion();
			
			// Servers in the 0.0 to 10.4 range only accept id and path, so keepData is dropped
			// with a warning.
			if (VersionCompatibility.isVersionInRange(serverVersion, "0.0", "10.4" )) {
				if (keepData) {
					_log.warn("Using older cloud server - keepData parameter will be ignored - false will be used instead. Cloud server version:" + serverVersion);
				}
				serverFacade.installCloudApplicationByID(id, path);
			} else if (VersionCompatibility.isVersionInRange(serverVersion, "10.4", "10.4" )) {
				serverFacade.installCloudApplicationByID(id, path, keepData);
			} else if (androidSigningCredentials != null) 
			{
				// Newer servers with custom credentials get the keystore uploaded first and its
				// server path passed along.
				String keystorePath = uploadCustomKeystore(androidSigningCredentials.getKeystorePath(),
						androidSigningCredentials.getKeystorePassword(),
						androidSigningCredentials.getKeyAlias(),
						androidSigningCredentials.getKeyPassword());
				serverFacade.installCloudApplicationByID(id, path, signWithInsights, keepData, keystorePath);
			} else
				serverFacade.installCloudApplicationByID(id, path, signWithInsights, keepData);
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	public Collection<CloudServerDeviceInfo> getDevices() {
		try {
			checkNotBlocked();
			String headlessDevice = ProjectModel.getInstance().getHeadlessDevice();
			// In macGridMode with a headless device configured, only that device is fetched and
			// returned as a one-element list.
			if (ProductConfig.macGridMode && headlessDevice != null) {
				List<CloudServerDeviceInfo> list = new ArrayList<>();
				list.add(serverFacade.getDevice(headlessDevice, System.currentTimeMillis()));
				return list;
			}

			return serverFacade.getDevices(System.currentTimeMillis());
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	/**
	 * Sends the given device info to the server.
	 */
	public void updateDeviceInfo(CloudServerDeviceInfo device) {
		try {
			checkNotBlocked();
			serverFacade.updateDeviceInfo(device);
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	public Collection<CloudServerReservationInfo> getReservations(CloudDeviceEntry device) {
		try {
			checkNotBlocked();
			// Returns reservations for the entry's device id, with the current time sent
			// alongside.
			return serverFacade.getDeviceReservations(device.getDeviceId(), System.currentTimeMillis());
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	public void deleteReservation(CloudDeviceEntry entry, DateTime start, DateTime end) {
		try {
			checkNotBlocked();
			// Deletes the reservation of the entry's device between start and end.
			serverFacade.deleteReservation(entry.getDeviceId(), start, end, System.currentTimeMillis());
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	public void updateReservation(CloudDeviceEntry entry, DateTime start, DateTime end) {
		try {
			checkNotBlocked();
			// Updates the reservation of the entry's device to the given start and end.
			serverFacade.updateReservation(entry.getDeviceId(), start, end, System.currentTimeMillis());
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	/**
	 * Returns the server's signing data bytes for the device.
	 */
	public byte[] getSigningDataFor(String deviceId) {
		try {
			checkNotBlocked();
			return serverFacade.getSigningDataFor(deviceId);
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

    /**
     * Skips the blocked check. The finally block always applies tokens: on any exception userInfo
     * is still null, so the manager's tokens are cleared before the exception propagates.
     */
    public CloudServerUserInfo getCurrentUser() {
        CloudServerUserInfo userInfo = null;
        CloudServerManager manager = CloudServerManager.getInstance();
		try {
		    userInfo = serverFacade.getCurrentUser();
        } catch (BadCredentialsException | LockedException e) {
            _log.error("Could not get current user info from cloud");
            manager.blockAccess();
            throw e;
        } finally {
		    applyTokens(userInfo, manager);
        }
        return userInfo;
    }

    /**
     * Called by the constructor through applyReservationHours.
     */
    public int getDefaultReservationHours() {
		try {
			checkNotBlocked();
			return serverFacade.getDefualtReservationTimeInHours();
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}
	
	/**
	 * Returns the server's configuration as a string map.
	 */
	public Map<String, String> getCloudServerConfiguration() {
		try {
			checkNotBlocked();
			return serverFacade.getCloudServerConfiguration();
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}
	
	

	/**
	 * Cancels applying the named profile on the device.
	 */
	public void cancelProfileApply(String deviceId, String profileName) {
		try {
			checkNotBlocked();

			serverFacade.cancelProfileApply(deviceId, profileName);
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	/**
	 * Asks the server to apply the named profile to the device with the given time zone and start
	 * application.
	 */
	public void applyProfile(String deviceId, String profileName, String timeZone, String startAppName) {
		try {
			checkNotBlocked();
			serverFacade.applyProfile(deviceId, profileName, timeZone, startAppName);
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	/**
	 * Returns the profiles as reported by the server.
	 */
	public Collection<CloudServerNVProfile> getNVProfiles() {
		try {
			checkNotBlocked();
			return serverFacade.getNVProfiles();
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	public String extractRemoteLangfiles(AppItem unzip2appItem, DeviceType type) {
		try {
			checkNotBlocked();
			// Sends the app item's name and the enum constant name of the device type.
			return serverFacade.extractRemoteLangfilesForApplication(unzip2appItem.getAppName(), type.name());
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	/**
	 * Returns audio line details for the device handle.
	 */
	public AudioLineInfo getAudioLineInfo(String deviceHandle) {
		try {
			checkNotBlocked();
			return serverFacade.getAudioLineInfo(deviceHandle);
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	/**
	 * Returns statistics for the device handle.
	 */
	public NVStats getNVStats(String deviceHandle) {
		try {
			checkNotBlocked();
			return serverFacade.getNVStats(deviceHandle);
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	/**
	 * Sends the map of device ids to their last interaction times.
	 */
	public void sendLatestDevicesInteractions(Map<String, Date> lastInteraction) {
		try {
			checkNotBlocked();
			serverFacade.sendLastDevicesInteractions(lastInteraction);
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}
	/**
	 * Asks whether support data collection is allowed for any user.
	 */
	public boolean isCollectSupportDataAllowed(){
		try {
			checkNotBlocked();
			return serverFacade.isCollectSupportDataAllowedForAnyUser();
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	/**
	 * A null or empty restricted list becomes an empty array; otherwise each entry is mapped by
	 * toActivityBlock in the collection's iteration order.
	 */
	public BlockInstractions getRestrictedActivities() {
		try {
			checkNotBlocked();
			Collection<RestrictedAppInfo> currentUserAndroidRestrictedActivities = serverFacade.getCurrentUserAndroidRestrictedApplications();
			BlockInstractions blockInstractions = new BlockInstractions();
			if(currentUserAndroidRestrictedActivities == null || currentUserAndroidRestrictedActivities.isEmpty())
			{
				blockInstractions.setActivities(new ActivityBlock[]{});
			} else {
				blockInstractions.setActivities(
					currentUserAndroidRestrictedActivities
							.stream().map(this::toActivityBlock)
							.collect(Collectors.toList()).toArray(new ActivityBlock[0])
				);
			}
			return blockInstractions;

		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	/**
	 * Copies text and match type across and maps the server's reaction to the block's action.
	 */
	private ActivityBlock toActivityBlock(RestrictedAppInfo info) {
		ActivityBlock activityBlock = new ActivityBlock();
		activityBlock.setActivityText(info.getText());
		activityBlock.setMatchType(info.getMatchType());
		activityBlock.setAction(info.getReaction());
		return activityBlock;
	}

	/**
	 * Reflects the last refreshConnectionInfo or ping, or the constructor's initial true.
	 */
	public boolean isConnected() {
		return connected;
	}

	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public String getServerPort() {
		return serverPort;
	}

	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Changes which owner username the ownership checks accept; credentials already set by
	 * setUpConnection are not updated.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	public String getLocalHostName() {
		return localHostName;
	}

	/**
	 * Changes the host accepted by isOwnerHost and the host sent by claimReservationHost and
	 * reserveDevice.
	 */
	public void setLocalHostName(String localHostName) {
		this.localHostName = localHostName;
	}

	/**
	 * Static value shared by all clients, null until a refresh reaches a server.
	 */
	public String getCloudVersion() {
		return cloudVersion;
	}

	public String getLoginProjectId() {
		return loginProjectId;
	}

	/**
	 * Affects project matching right away; the factory still holds the value passed by the last
	 * setUpConnection call.
	 */
	public void setLoginProjectId(String loginProjectId) {
		this.loginProjectId = loginProjectId;
	}

	/**
	 * Returns the SIM cards the server lists for the device.
	 */
	public List<CloudServerSim> getAllSimCardForAgent(String deviceId) {
		try {
			checkNotBlocked();
			return serverFacade.getAllSimCardForAgent(deviceId);
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	/**
	 * Returns the terminals the server lists for the device.
	 */
	public List<CloudServerMssbTerminal> listMssbDevices(String deviceId) {
		try {
			checkNotBlocked();
			return serverFacade.listMssbDevicesForDHM(deviceId);
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	/**
	 * Asks the server to load the given SIM into the device.
	 */
	public void loadSimToDevice(String deviceId, CloudServerSim simCard) {
		try {
			checkNotBlocked();
			serverFacade.loadSimToDevice(deviceId, simCard);
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	/**
	 * Asks the server to unload the device's SIM.
	 */
	public void unloadSimFromDevice(String deviceId) {
		try {
			checkNotBlocked();
			serverFacade.unLoadSimToDevice(deviceId);
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }	
	}

	/**
	 * Asks the server to make sure the iOS device is initialized.
	 */
	public void makeSureIosDeviceInitialized(String deviceId) {
		try {
			checkNotBlocked();
			serverFacade.makeSureIosDeviceInitialized(deviceId);
		} catch (BadCredentialsException | LockedException e) {
            CloudServerManager manager = CloudServerManager.getInstance();
            manager.blockAccess();
            throw e;
        }
	}

	/**
	 * A new API caller is built per call from the stored credentials; there is no blocked check on
	 * this path.
	 */
	public File  instrumentApplication(File app, String id, boolean sign) {
		CloudServerAPICaller cloudServerAPICaller = new CloudServerAPICaller(serverHost, serverPort,username,auth,secure,loginProjectId,tokenAuth);
		return cloudServerAPICaller.instrumentApplication(app, id, sign);
	}

	/**
	 * Returns the server-side path of the uploaded keystore, which the install methods pass to the
	 * server.
	 */
	public String uploadCustomKeystore(String keystore, String keystorePassword, String keyAlias, String keyPassword) {
		CloudServerAPICaller cloudServerAPICaller = new CloudServerAPICaller(serverHost, serverPort,username,auth,secure,loginProjectId,tokenAuth);
		return cloudServerAPICaller.uploadCustomKeystore(keystore, keystorePassword, keyAlias, keyPassword);
	}

	/**
	 * Runs the license check through a new API caller rather than through the facade.
	 */
	public void checkLicenseOnServer() {
		CloudServerAPICaller cloudServerAPICaller = new CloudServerAPICaller(serverHost, serverPort,username,auth,secure,loginProjectId,tokenAuth);
		cloudServerAPICaller.checkLicense();
	}


	/**
	 * Only servers outside the 0.0 to 11.1 range open the shared CloudServerConnection; for older
	 * ones nothing happens.
	 */
	public void connectToCloudServer() {
		String serverVersion = serverFacade.getVersion();

		if(!VersionCompatibility.isVersionInRange(serverVersion, "0.0", "11.1" )) {
			CloudServerConnection cloudServerConnection = CloudServerConnection.getInstance();
			cloudServerConnection.connect(serverHost, serverPort, username, auth, secure, loginProjectId,tokenAuth);
		}
	}

	/**
	 * Reports the shared CloudServerConnection's state, not this client's connected flag.
	 */
	public boolean isCloudServerConnected(){
		CloudServerConnection cloudServerConnection = CloudServerConnection.getInstance();
		return cloudServerConnection.isConnected();
	}


	/**
	 * Checks the blocked flag, but auth exceptions here are not turned into blockAccess as in the
	 * other calls.
	 */
	public void receiveIncomingCallForDevice(String deviceID, String phoneNumber, int duration) {
		checkNotBlocked();
		serverFacade.initiateCallToDevice(deviceID, phoneNumber, "http://nowhere.in.particular/", 10);
	}

	/**
	 * Asks the server to send the message from the given number to the device.
	 */
	public void receiveIncomingSMSForDevice(String deviceID, String phoneNumber, String message) {
		checkNotBlocked();
		serverFacade.initiateSMSToDevice(deviceID,phoneNumber,message,"http://nowhere.in.particular/");
	}

	/**
	 * Fetched lazily through a new API caller; a null result is not cached, so the next call asks
	 * again.
	 */
	public String getAccessKey() {
		if (accessKey == null) {
			CloudServerAPICaller cloudServerAPICaller = new CloudServerAPICaller(serverHost, serverPort, username, auth,
					secure, loginProjectId, tokenAuth);
			accessKey = cloudServerAPICaller.getAccessKey();
		}

		return accessKey;
	}

}
