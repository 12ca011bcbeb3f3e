package com.torlelin.device;

import com.android.ddmlib.AndroidDebugBridge;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.ScreenEventListener;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.WindowsDesktopDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.imagestudio.AppUtils;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ThreadUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class DeviceBridgeManager {
	
	static Logger _log = Logger.getLogger(DeviceBridgeManager.class);
	/**
	 * A bridge stays here until disableLocalBridge or disconnectIfUnused removes it; getBridge
	 * replaces a stored bridge that reports it is not connected.
	 */
	private static HashMap<String, DeviceBridge> bridges = new HashMap<String, DeviceBridge>();

	/**
	 * Single-thread executor, so the device tasks from every AdbDeviceChangeListener run one at a
	 * time in the order they were submitted.
	 */
	final static ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Assigned in getInstanceWithTimeout; the device tasks and LocalAdbInitThread read this field
	 * directly instead of calling getInstance.
	 */
	static DeviceBridgeManager instance = null;

	protected final static int ADB_PORT = 5037;
	protected final static String LOCAL_ADDRESS = "127.0.0.1:" + ADB_PORT;
	private boolean localBridgeDisabled = false;
	private static ConnectivityWatchDog localAdbMonitor = null;

	/**
	 * The watch variant is chosen when DeviceUtils reports the WATCH category; any other category
	 * gets DeviceApplication.
	 */
	public static AbstractAndroidDevice createDeviceHandler(AndroidDevice realDevice) {
		AbstractAndroidDevice phone = null;
		if (DeviceUtils.getPhoneCategory(realDevice).equals(DeviceCategory.WATCH)) {
			phone = new AndroidWatchDevice(realDevice);
		} else {
			phone = new DeviceApplication(realDevice);
		}
		return phone;
	}

	public static AbstractAndroidDevice createRemoteDeviceHandler(DeviceInfo deviceInfo, String address) {
		AbstractAndroidDevice device = null;
		// Calling equals on WATCH means a null category simply selects DeviceApplication.
		if (DeviceCategory.WATCH.equals(deviceInfo.getCategory())) {
			device = new AndroidWatchDevice(deviceInfo, address);
		} else {
			device = new DeviceApplication(deviceInfo, address);
		}
		return device;
	}

	public static AbstractAndroidDevice createCloudDeviceHandler(final CloudServerDeviceInfo cloudServerDeviceInfo) {
		AbstractAndroidDevice device = null;
		// The cloud category value is converted with toDeviceCategory before it is compared with
		// WATCH.
		if (DeviceCategory.WATCH.equals(DeviceCategory.toDeviceCategory(cloudServerDeviceInfo.getDeviceCategory()))) {
			device = new AndroidWatchDevice(cloudServerDeviceInfo);
		} else {
			device = new DeviceApplication(cloudServerDeviceInfo);
		}
		return device;
	}

	public static String getAdbSocketAddress() {
		// initIfNeeded runs first so the bridge is set up before its socket address is read; the
		// result has the form host:port.
		AndroidDebugBridge.initIfNeeded(false);
		return AndroidDebugBridge.getSocketAddress().getAddress().getHostAddress() + ":"
				+ AndroidDebugBridge.getSocketAddress().getPort();
	}

	private String extractHost(String connectionUrl) {
		if (connectionUrl == null) {
			return null;
		}
		String[] split = connectionUrl.split(":");
		return split[0];
	}

	/**
	 * Returns the text after the first colon. Without a colon, split yields a single element,
	 * index 1 throws, and "5037" is returned.
	 */
	private String extractPort(String connectionUrl) {
		try {
			if (connectionUrl == null) {
				return null;
			}
			String[] split = connectionUrl.split(":");
			return split[1];
		} catch (Exception e) {
			_log.warn("can not get port from address "+connectionUrl, e);
			_log.info("try default local port "+ADB_PORT);
			return String.valueOf(ADB_PORT);
		}
	}

	public static Collection<DeviceBridge> getBridges() {
		return bridges.values();
	}

	/**
	 * Disconnects and drops a stored local bridge and sets the flag that makes getBridge refuse
	 * local URLs. Outside Mac grid mode it also kills every adb.exe process.
	 */
	public void disableLocalBridge() {
		_log.info("Disable Local bridge");
		if (bridges.containsKey(LOCAL_ADDRESS)) {
			getLocalBridge().disconnectBridge();
			bridges.remove(LOCAL_ADDRESS);
		}
		this.localBridgeDisabled = true;
		if (!ProductConfig.macGridMode) {
			// kill local bridge
			AppUtils.killAllTasks("adb.exe");
		}
	}

	/**
	 * Clearing the flag first lets getBridge build the local bridge again; any exception from
	 * getBridge reaches the caller.
	 */
	public void enableLocalBridge() {
		_log.debug("Enable Local Bridge()");
		localBridgeDisabled = false;
		getLocalBridge();
	}

	public DeviceBridge getLocalBridge() {
		return getBridge(LOCAL_ADDRESS);
	}

	public static DeviceBridgeManager getInstance() {
		return getInstanceWithTimeout(-1L);
	}

	/**
	 * Only the first call does any work. A non-positive timeout starts the local bridge thread
	 * without waiting, while a positive one joins it for up to that many milliseconds. The
	 * watchdog then starts and the call sleeps 2 seconds; later calls return the stored instance
	 * at once.
	 */
	public static DeviceBridgeManager getInstanceWithTimeout(long localAdbInitTimeout) {
		if (instance == null) {
			String adbPath = ProjectModel.getInstance().getProject().getAdbPath();
			try {
				String processLocation = WindowsDesktopDevice.getInstance().getProcessLocation("adb");
				// An adb process running from a path other than the project's adb path is killed,
				// unless the adb.local property is "true".
				if (processLocation != null && !processLocation.equals(adbPath)
						&& !"true".equals(AppConfiguration.getInstance().getProperty("adb.local"))) {
					// kill other adb
					AppUtils.killAllTasks("adb.exe");
				}
				_log.debug(processLocation);
			} catch (Throwable e) {
			}
			// The instance is assigned before the listener and the init thread below are created,
			// since both reach it through the static field.
			instance = new DeviceBridgeManager();

			if (ProductConfig.defaultEnabled) {
				// Registered before the local bridge is built, so device events raised while it
				// starts reach an AdbDeviceChangeListener.
				AndroidDebugBridge.addDeviceChangeListener(new AdbDeviceChangeListener(LOCAL_ADDRESS));
				Thread thread = new LocalAdbInitThread("Init Local ADB Bridge");
				thread.start();
				if (localAdbInitTimeout > 0) {
					try {
						thread.join(localAdbInitTimeout);
					} catch (InterruptedException e) {
						_log.error(e);
					}
				}
				localAdbMonitor = new ConnectivityWatchDog();
				localAdbMonitor.start();
				// init delay
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ignored) {
				}
			} else {
				// With the default bridge disabled, no local bridge is built and getBridge rejects
				// local URLs from then on.
				instance.disableLocalBridge();
			}
		}

		return instance;
	}

	/**
	 * Registers for future cloud-server events, then replays the existing servers on a separate
	 * thread so the constructor does not wait for them.
	 */
	private DeviceBridgeManager() {
		CloudServerListener cloudServerListener = new CloudServerListener(this);
		CloudServerManager.getInstance().addCloudServerListener(cloudServerListener);
		CloudServerRegistrar cloudServerRegistrar = new CloudServerRegistrar(this, cloudServerListener);
		Thread thread = new Thread(cloudServerRegistrar);
		thread.start();
	}

	public void onDeviceReleased(DeviceInfo deviceInfo) {
		List<Device> devices = DeviceManager.getInstance().getDevices();
		Device device = null;
		// getBridge may build a bridge here, and unlike in onDeviceReserved its exceptions are not
		// caught, so a failure skips the state update below.
		DeviceBridge bridge = getBridge(deviceInfo.getUniqueId());
		bridge.setPortNumber(deviceInfo.getSerialNumber());

		for (Device tempDevice : devices) {
			if (!tempDevice.getDeviceInfo().getDeviceType().equals(DeviceType.ANDROID)) {
				continue;
			}
			String serialNumber = tempDevice.getDeviceInfo().getSerialNumber();

			// Matches on serial number and device type, and the first match wins.
			if (deviceInfo.getSerialNumber().equals(serialNumber)
					&& deviceInfo.getDeviceType().equals(tempDevice.getDeviceInfo().getDeviceType())) {
				device = tempDevice;
				break;
			}
		}
		// The device is closed before its state becomes Unreserved; when nothing matches, no
		// device is touched.
		if (device != null) {
			device.close();
			device.setDeviceState(DeviceStatus.Unreserved);
		}
		disconnectIfUnused(deviceInfo);
	}

	/**
	 * If any remote AdbDevice is Open or Ready, nothing happens. Otherwise the bridge stored under
	 * the released device's unique ID is removed, disconnected and terminated. The check covers
	 * remote devices on every bridge, not only those on the released device's bridge.
	 */
	public static void disconnectIfUnused(DeviceInfo deviceInfo)
	{
		List<Device> devices = DeviceManager.getInstance().getDevices();
		boolean unused = true;
		for (Device tempDevice : devices) {
			if (!(tempDevice instanceof AdbDevice)) {
				continue;
			}
			AdbDevice adbDevice = (AdbDevice)tempDevice;
			if (adbDevice.getDeviceInfo().isRemote()) {
				DeviceStatus state = adbDevice.getState();
				if (state == DeviceStatus.Open || state == DeviceStatus.Ready) {
					unused = false;
					break;
				}
			}
		}

		if (unused) {
			String uniqueId = deviceInfo.getUniqueId();
			if (bridges.containsKey(uniqueId)) {
				DeviceBridge deviceBridge = bridges.remove(uniqueId);
				_log.debug("disconnect from bridge: "+uniqueId);
				deviceBridge.disconnectBridge();
				deviceBridge.terminate();
			}
		}

	}

	protected void onDeviceReserved(DeviceInfo deviceInfo) {

		List<Device> devices = DeviceManager.getInstance().getDevices();
		Device device = null;
		try {
			// A failure to get the bridge or register the serial is logged, and the state update
			// below still runs.
			DeviceBridge bridge = getBridge(deviceInfo.getUniqueId());
			bridge.setHostAddress(deviceInfo.getSerialNumber());
		} catch (Exception e) {
			_log.warn("Failed to init bridge for device " + deviceInfo.getSerialNumber(), e);
		}

		for (Device tempDevice : devices) {
			// Only remote Android devices are candidates, whereas onDeviceReleased also considers
			// local ones.
			if (!tempDevice.getDeviceInfo().isRemote() || !tempDevice.getDeviceInfo().getDeviceType().equals(DeviceType.ANDROID)) {
				continue;
			}
			String serialNumber = tempDevice.getDeviceInfo().getSerialNumber();

			if (deviceInfo.getSerialNumber().equals(serialNumber)
					&& deviceInfo.getDeviceType().equals(tempDevice.getDeviceInfo().getDeviceType())) {
				device = tempDevice;
				break;
			}
		}

		if (device != null) {
			device.getDeviceInfo().setUsable(true);
			if (device.isUsable()) {
				device.setDeviceState(DeviceStatus.Open);
			} else {
				device.setDeviceState(DeviceStatus.Ready);
			}

		}

	}

	/**
	 * Each Android listener receives onFailure with the added device and its bridge address; the
	 * cloud-agent reader and the adb tasks both report additions through this method.
	 */
	protected void notifyDeviceAdded(AndroidDevice localDevice, String address) {
		Collection<ScreenEventListener> devicesListeners = DeviceManager.getInstance().getAndroidListeners();
		for (ScreenEventListener deviceListener : devicesListeners) {
			deviceListener.onFailure(localDevice, address);
		}
	}

	/**
	 * Each Android listener receives onFinish with the removed device.
	 */
	protected void notifyDeviceRemoved(AndroidDevice localDevice) {
		Collection<ScreenEventListener> devicesListeners = DeviceManager.getInstance().getAndroidListeners();
		for (ScreenEventListener deviceListener : devicesListeners) {
			deviceListener.onFinish(localDevice);
		}
	}

	/**
	 * Synchronized on the manager, so only one caller at a time can check or build bridges;
	 * findDevice holds the same lock. An agent is looked up only for non-local hosts, and a cached
	 * bridge that is still connected is returned before anything is built.
	 */
	public synchronized DeviceBridge getBridge(String connectionUrl) {
		boolean local = DeviceManager.isLocalHost(extractHost(connectionUrl));
		CloudAgentClient agent = local ? null : AgentRegistry.getInstance().findAgentIgnoreCase(connectionUrl);
		DeviceBridge bridge = null;
		bridge = bridges.get(connectionUrl);
		if (bridge != null && bridge.isConnected()) {
			return bridges.get(connectionUrl);
		}
		_log.debug("create new adb bridge: " + connectionUrl);

		// Remote URLs pass both conditions whatever the flags are, while local URLs need the local
		// bridge enabled and the default bridge on.
		if (!localBridgeDisabled || !local) {
			if (ProductConfig.defaultEnabled || !local) {
				if(agent != null){
					// Agents that report a version below 10.4 are rejected. Newer ones get a
					// CloudAgentDeviceBridge, which is stored and returned without waiting for a
					// device list.
					if (AbstractAndroidDevice.getAgentVersion(agent) >= 10.4) {
						bridge = new CloudAgentDeviceBridge(agent.getRemoteAddress(), agent.getRemotePort(), agent.isSecured());
						bridges.put(connectionUrl, bridge);
						return bridge;
					} else {
						throw new InternalException(null, "The Cloud agent is not supported. Version is too old.", InternalException.OPERATION_FAILURE);
					}
				}
				String adbPath = ProjectModel.getInstance().getProject().getAdbPath();
				File adbExcFile = new File(adbPath == null ? "" : adbPath);
				if (localBridgeDisabled && local) {
					throw new InternalException(null, "Local Android bridge is disable",
							InternalException.STOP_BY_USER);
				}

				AndroidDebugBridge.getBridge();

				try {
					_log.debug("init adb bridge configuration");
					AndroidDebugBridge.initIfNeeded(false);
				} catch (Exception e1) {
					_log.warn("Exception during bridge init", e1);
				}

				// A listener is added on every attempt to build an adb bridge, including attempts
				// that then throw.
				AndroidDebugBridge.addDeviceChangeListener(new AdbDeviceChangeListener(connectionUrl));
				// A remote URL with no agent, or a local adb path that is missing or not named
				// adb*, leaves bridge null, and an InternalException is thrown.
				if (local) {
					// The file must exist and its name must start with "adb" in any case, for
					// example "adb" or "ADB.exe".
					if (adbExcFile.exists() && adbExcFile.getName().toLowerCase().startsWith("adb")) {
						_log.debug("Create local bridge " + adbExcFile.getAbsolutePath());
						bridge = new AdbDeviceBridge(adbExcFile, true);
					}
				}
				if (bridge == null) {
					throw new InternalException(null, "Android bridge could not be created for " + connectionUrl,
							InternalException.OPERATION_FAILURE);
				}

				bridges.put(connectionUrl, bridge);
				_log.debug("Create bridge");

				// Polls isConnected up to 4 times at 500 ms intervals, about 2 seconds at most,
				// then continues even if the bridge is still not connected.
				for (int i = 0; i < 4; i++) {
					if (!bridges.get(connectionUrl).isConnected()) {
						ThreadUtils.sleep(500);
					} else {
						break;
					}
				}
				_log.debug("Wait for device list");
				// The result is ignored, so the bridge is returned even after the 7-second wait
				// for a local list runs out.
				waitForDeviceList(bridges.get(connectionUrl), local ? 7000 : 20000);
				_log.debug("Init bridge connect: " + bridges.get(connectionUrl).isConnected());
				return bridges.get(connectionUrl);
			}
		}
		throw new InternalException(null, "Local Android bridge is disable", InternalException.STOP_BY_USER);

	}

	/**
	 * Polls every 100 ms and checks the elapsed time after each sleep. It returns false once more
	 * than timeout milliseconds have passed, and true as soon as the bridge reports its initial
	 * list; interruptions are ignored.
	 */
	private boolean waitForDeviceList(DeviceBridge bridge, long timeout) {
		long start = System.currentTimeMillis();
		_log.debug(bridge.getHost() + ": Wait for device list, timeout: " + timeout);

		while (!bridge.hasInitialDeviceList()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignored) {
			}
			if (System.currentTimeMillis() - start > timeout) {
				_log.debug(bridge.getHost() + ": Wait for device list end on timeout");
				return false;
			}
		}
		_log.debug(bridge.getHost() + ": Wait for device list done");
		return true;
	}

	public Map<String, AndroidDevice> getLocalDevices() {
		return getDevices(LOCAL_ADDRESS);
	}

	/**
	 * Keyed by serial number, so a later device with the same serial replaces an earlier one;
	 * exceptions from getBridge propagate.
	 */
	public Map<String, AndroidDevice> getDevices(String connectionUrl) {
		long start = System.currentTimeMillis();

		_log.debug("Update available devices");
		DeviceBridge myBridge = getBridge(connectionUrl);
		Map<String, AndroidDevice> currentDevices = new HashMap<String, AndroidDevice>();

		for (AndroidDevice localDevice : myBridge.getDevices()) {
			currentDevices.put(localDevice.getSerialNumber(), localDevice);
			_log.debug("Device was found: " + localDevice.getSerialNumber());
		}

		_log.debug("Get devices time: " + (System.currentTimeMillis() - start));
		return currentDevices;
	}

	public void close() {

	}

	/**
	 * Returns true only when a bridge is stored for the URL and reports connected; exceptions from
	 * getBridge propagate.
	 */
	public boolean connect(String connectionUrl) {
		getBridge(connectionUrl);
		if (bridges.get(connectionUrl) != null)
			if (bridges.get(connectionUrl).isConnected())
				return true;

		return false;
	}

	/**
	 * "adb:.*" is compared literally, ignoring case, and returns whichever device the map yields
	 * first, or null when there are none. Any other value loses its first four characters before
	 * lookup, so "adb:ABC123" looks up "ABC123". The argument -1 keeps the current forward port.
	 */
	public synchronized AndroidDevice findDevice(String serialNumber, String connectionUrl) {
		DeviceBridgeManager.getInstance().forwardAdbPorts(-1);
		Map<String, AndroidDevice> devices = getDevices(connectionUrl);
		if (serialNumber.equalsIgnoreCase("adb:.*")) {
			if (devices.size() > 0) {
				return devices.values().iterator().next();
			} else {
				return null;
			}
		} else {
			return devices.get(serialNumber.substring("adb:".length()));
		}
	}

	public void connectLocalBridge() {
		connect(LOCAL_ADDRESS);
	}

	public boolean isLocalBridgeDisabled() {
		return localBridgeDisabled;
	}
	
	private static long lastForwardTime = -1;
	private static final Lock forwardLock = new ReentrantLock();
	/**
	 * Starts at 4443 and is replaced, for good, by any positive port passed to forwardAdbPorts.
	 */
	private static int forwardPort = 4443;

	public int getForwardPort(){
		return forwardPort;
	}
	
	/**
	 * Does nothing unless manual adb port forwarding is configured. The timestamp is checked
	 * before taking the lock and again after it, so when several calls arrive within one second
	 * only the first one runs. For each online serial it forwards tcp:forwardPort to
	 * localabstract:/adb-hub on the device, waits 200 ms, then connects adb to localhost on that
	 * port.
	 */
	public void forwardAdbPorts(int deviceForwardedPort) {
		if(!StudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.MANUAL_EXECUTE_ADB_PORT_FORWARD)){
			return;
		}
		
		final int forwardInterval = 1000;
		
		if (System.currentTimeMillis() - lastForwardTime < forwardInterval) {
			return;
		}
		try {
			forwardLock.lock();
			if (System.currentTimeMillis() - lastForwardTime < forwardInterval) {
				return;
			}
			// Stamped before the commands run, so even a slow or failing round blocks repeats for
			// one second.
			lastForwardTime = System.currentTimeMillis();
			if (deviceForwardedPort > 0) {
				forwardPort = deviceForwardedPort;
			}
			String adbPath = StudioConfiguration.getInstance().getAdbPath();
			File cwd = new File(adbPath).getParentFile();

			ArrayList<String> serials = DeviceBridgeManager.getInstance().getOnlineDeviceSerials();
			if ((serials == null) || (serials.isEmpty())){ return;}
			for (String serial : serials) {
				InstrumentationUtils.runCommand(cwd, 5000, adbPath, "-s", serial, "forward",
						"tcp:" + forwardPort, "localabstract:/adb-hub");
				ThreadUtils.sleep(200);
				InstrumentationUtils.runCommand(cwd, 5000, adbPath, "connect", "localhost:" + forwardPort);
			}
		} catch (Exception e) {
			_log.warn("adb port forward failed ", e);
		} finally {
			forwardLock.unlock();
		}
	}

	/**
	 * Runs "adb devices" and maps each line containing a tab to serial and state, with the serial
	 * normalized by ConnectivityWatchDog.getDeviceSerialNumber. When the output mentions a daemon
	 * failure, the adb server is killed and null is returned. Lines without a tab, such as the
	 * header, are skipped.
	 */
	protected HashMap<String, String> listAdbDevices() throws IOException {
		HashMap<String, String> devices = new HashMap<String, String>();
		Process p = null;
		if (OperatingSystemUtil.isOsx()) {
			 p = new ProcessBuilder(StudioConfiguration.getInstance().getAdbPath(),
					"devices").directory(null).start();
		} else {
			 p = Runtime.getRuntime().exec(new String[] {
					StudioConfiguration.getInstance().getAdbPath(), "devices" });
		}
		InputStream in = p.getInputStream();
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(in));
		String line = null;
		while ((line = stdInput.readLine()) != null) {
			if (line.toLowerCase().contains("adb server didn't ack") || line.toLowerCase().contains("cannot connect to daemon")) {
				ConnectivityWatchDog.killAdbServer();
				return null;
			}
			if (line.split("\t").length > 1)
				devices.put(
						ConnectivityWatchDog.getDeviceSerialNumber(line.split("\t")[0]),
						line.split("\t")[1]);
		}
		return devices;
	}

	/**
	 * Keeps only entries whose state is exactly "device", skipping serials that start with
	 * localhost, such as the connections made by forwardAdbPorts. A null listing or an IOException
	 * gives an empty list.
	 */
	private ArrayList<String> getOnlineDeviceSerials() {
		ArrayList<String> serials = new ArrayList<>();
		HashMap<String, String> devicesStatus = null;
		try {
			devicesStatus = listAdbDevices();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (devicesStatus == null) {
			return serials;
		}
		for (Map.Entry<String, String> deviceStatusEntry : devicesStatus.entrySet()) {
			String serial = deviceStatusEntry.getKey();
			String status = deviceStatusEntry.getValue();
			if (status.equals("device")) {
				if (serial.toLowerCase().startsWith("localhost"))
					continue;
				else
					serials.add(serial);
					
			}
		}
		return serials;
	}
	
}
