/*
 * Drives Windows Phone 8 devices through one shared instance, by two routes. Device-management
 * verbs such as listing, installing, launching and logs build an argument array for the WP8.exe
 * helper. Locally that array runs as a process, and the JSON the helper prints is parsed into
 * message objects. For cloud cases the same array goes to a remote WPDevicesService. Element,
 * gesture and query actions fill a WPCommandData payload, often with an XPath-like locator built
 * from element properties. The payload is posted as JSON to port 31343 on the device's connection
 * host or to port 31213 on its host, through the device's agent service when remote or an HTTP
 * client when local. Many public methods are synchronized on the instance, so helper runs and
 * cloud calls from different threads run one at a time.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.wp.WPDevicesService;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.TunableDeviceProperty;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.Orientation;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.instrumentation.VersionHelper;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.instrumentation.android.ProcessResult;
import com.torlelin.device.wp.messages.WPApplicationListMsg;
import com.torlelin.device.wp.messages.WPDeviceListMsg;
import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.device.wp.messages.WPGetMethodsMsg;
import com.torlelin.device.wp.messages.WPGetMonitorDataMsg;
import com.torlelin.device.wp.messages.WPLaunchApplicationMsg;
import com.torlelin.image.agent.appiphone.uinative.PooledHttpClient;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.image.agent.wp.element.WPElement;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.TaskTimer;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.TempFileManager;
import com.google.gson.Gson;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class WPDeviceManager {

	/**
	 * Per-instance logger; static methods such as findVstestExe cannot use it.
	 */
	Logger log = Log4jConfig.getLogger(WPDeviceManager.class);
	
    /**
     * Created eagerly when the class loads, so the constructor's listener registration and
     * background thread start as soon as any static member is touched.
     */
    private static WPDeviceManager instance = new WPDeviceManager();
    
    /**
     * Resolved once at class initialization against the working directory, giving
     * user.dir/bin/wp/WP8.exe; every helper command array starts with this absolute path.
     */
    private static File wp8Exe = new File(new File(new File(System.getProperty("user.dir"), "bin"), "wp"), "WP8.exe");
    /**
     * Folder holding the coded UI test container and the settings file that vstest is given.
     */
    private static File stcuteDir = new File(new File(new File(System.getProperty("user.dir"), "bin"), "wp"), "STCUTe");
    private static File stcuteProjectDll = new File(stcuteDir, "STCUTeProject.dll");
    /**
     * Template settings passed to vstest; emulators get a patched copy instead of this file.
     */
    private static File settingsFile = new File(stcuteDir, "settings.xml");
    /**
     * Makes each patched settings copy unique across calls and threads, giving
     * temp_1_settings.xml, then temp_2_settings.xml, and so on.
     */
    private static AtomicInteger tempCounter = new AtomicInteger();

    /**
     * Folder names searched in this order under ProgramFiles; the first one that contains
     * vstest.console.exe wins.
     */
    protected static String[] visualStudioVersions = new String[] { "Microsoft Visual Studio 12.0",
    		"Microsoft Visual Studio 14.0" };
    /**
     * Cached after the first successful lookup in runCodedUiTest; it stays null while the lookup
     * keeps failing, so each call retries.
     */
    private static File vstestFile = null;
    
    /**
     * Shared parser for helper output and payloads; Gson instances can be used from several
     * threads.
     */
    private static Gson gson = new Gson();

    private static final boolean enabled = true;
    
    /**
     * Verbs passed as the second element of every helper argument array, right after the
     * executable path.
     */
    private static final String devListCommand = "devList";
    private static final String appListCommand = "appList";
    private static final String appInstrumentCommand = "appInstrument";
    private static final String appInstallCommand = "appInstall";
    private static final String appUninstallCommand = "appUninstall";
    private static final String appLaunchCommand = "appLaunch";
    private static final String appTerminateCommand = "appTerminate";
    private static final String appDownloadLogCommand = "appDownloadLog";
    private static final String appClearLogCommand = "appClearLog";

    /**
     * Flags are always followed by their value in the argument array, for example -device followed
     * by the device id.
     */
    private static final String deviceFlag = "-device";
    private static final String appFlag = "-app";
    private static final String xapFlag = "-xap";
    private static final String outXapFlag = "-outXap";
    private static final String isSimulatorFlag = "-isSimulator";
    private static final String seeTestVersionFlag = "-seeTestVersion";
    private static final String timeoutFlag = "-timeout";
    private static final String withIpAddressesFlag = "-withIpAddresses";
    private static final String connectedOnlyFlag = "-connectedOnly";
    private static final String pathFlag = "-path";
    
    /**
     * Millisecond timeouts; the cloud path divides them by 1000, so 40000 becomes 40 seconds and
     * 120000 becomes 120.
     */
    private static final int defaultTimeoutMs = 40000;
    private static final int installTimeoutMs = 120000;
    private static final int longTimeoutMs = 120000;
    
    /**
     * Value sent with -timeout when launchApplication is called with launchOnly true; otherwise
     * the no-discover value is sent.
     */
    private static final String launchTimeoutValue = "10 seconds";
    private static final String noDiscoverValue = "DO_NOT_DISCOVER";

    public static WPDeviceManager getInstance() {
        return instance;
    }

    /**
     * Registers the cloud listener with CloudServerManager first, then hands both this manager and
     * that listener to a registrar running on its own thread, so the constructor returns without
     * waiting for it.
     */
    private WPDeviceManager() {
        WPCloudServerListener listener = new WPCloudServerListener(this);
        CloudServerManager.getInstance().addCloudServerListener(listener);
    	WPListenerRegistrar listenerRegistrar = new WPListenerRegistrar(this, listener);
    	
    	Thread thread = new Thread(listenerRegistrar);
        thread.start();
    }

	public Device findWp8Device(WPDevice device) {
		return findWp8Device(device.getDeviceInfo());
	}

	/**
	 * Scans DeviceManager's devices and returns the first remote WP8 device whose serial number
	 * and type match, or null when none does; local devices are never returned here.
	 */
	private Device findWp8Device(DeviceInfo deviceInfo) {
    	for (Device device : DeviceManager.getInstance().getDevices()) {
    		if (device.getDeviceInfo().isRemote() 
    				&& device.getDeviceInfo().getDeviceType().equals(DeviceType.WP8)) {
    			String deviceSerialNumber = device.getDeviceInfo().getSerialNumber();
    			if (deviceInfo.getSerialNumber().equals(deviceSerialNumber)
    					&& deviceInfo.getDeviceType().equals(device.getDeviceInfo().getDeviceType())) {
    				return device;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * No-op when no matching remote device exists; otherwise the device is closed before being
     * marked Offline.
     */
    protected void takeOffline(DeviceInfo deviceInfo) {
    	Device device = findWp8Device(deviceInfo);
    	if (device != null) {
			device.close();
			device.setDeviceState(DeviceStatus.Offline);
		}
    }
    
    /**
     * Marks the device usable first, then reads the device's own isUsable to choose Open over
     * Ready, so the state follows whatever isUsable reports after that flag is set.
     */
    protected void bringOnline(DeviceInfo deviceInfo) {
    	Device device = findWp8Device(deviceInfo);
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
     * Remote devices rerun the coded UI test on every call, while local ones run it only when not
     * connected. isConnected is read again afterwards rather than cached, and only then is a
     * non-empty image-rate tunable sent to the host as screenshotsFrequency.
     */
    public synchronized void setupDevice(WPDevice device) {
        if (device.getDeviceInfo().isRemote() || !device.isConnected()) {
            runCodedUiTest(device);
        }
        if (device.isConnected()) {
        	String imageRate = TunableDeviceProperty.IMAGE_RATE_IOS.readProperty(device.getDeviceInfo());
            if (imageRate != null && !imageRate.isEmpty()) {
				setParameter(device, "screenshotsFrequency", imageRate);
			}
        }
    }

    /**
     * Locally runs vstest.console.exe on the test container with a settings file in an isolated
     * process, and treats any printed output as a failure. Remotely it parses "host:port" from the
     * unique id and asks that agent to run the test; remote errors are only logged.
     */
    private synchronized void runCodedUiTest(WPDevice device) {
        try {
            if (!device.getDeviceInfo().isRemote()) {
                // If findVstestExe throws, the exception leaves through the outer catch and the
                // field stays null.
                if (vstestFile == null) {
                    vstestFile = findVstestExe();
                }

                String[] command = new String[4];
                String settingsPath = settingsFile.getAbsolutePath();
                // Emulators need the device name written into the settings, so a patched temporary
                // copy replaces the shared template path.
                if (device.isEmulator()) {
                    settingsPath = patchSettingsForDevice(settingsPath, device);
                }
                command[0] = vstestFile.getAbsolutePath();
                command[1] = stcuteProjectDll.getAbsolutePath();
                command[2] = "/settings:" + settingsPath;
                command[3] = "/InIsolation";

                log.debug(Arrays.toString(command));
                // Runs with vstest's own folder as the working directory and a 15 second timeout.
                ProcessResult res = VersionHelper.runProcess(vstestFile.getParentFile(), 15000L, command);
                // A null or empty result counts as success; anything else is logged raw and
                // rethrown after toUserMessage rewrites it.
                if (null!=res.result && !res.result.isEmpty()) {
                	log.debug(res.result);
                	throw new Exception(toUserMessage(res.result));
                }
            } else {
                WPDevicesService service = null;
                try {
                    // The unique id must look like "host:port", for example "agenthost:8080"
                    // giving port 8080; without a colon the index access throws, and the catch
                    // below logs it.
                    String[] hostAndPort = device.getDeviceInfo().getUniqueId().split(":");
                    int port = Integer.parseInt(hostAndPort[1]);
                    log.info("Run coded UI test on WP cloud device");
                    // Client timeout is 30000 ms; the secured flag from device info selects how
                    // the client connects.
                    service = AgentManagementClientFactory.createWPService(hostAndPort[0], port, 30000, device.getDeviceInfo().isAgentSecured());
                    service.runCodedUITest("127.0.0.1", device.getDeviceInfo().getName(), device.isEmulator());
                } catch (Exception e) {
                    log.warn("Could not run coded UI test on device " + device.getDeviceInfo().getUniqueId(), e);
                } finally {
                    if (service != null) {
                        AgentManagementClientFactory.closeClient(service);
                    }
                }

            }

        } catch (Throwable ex) {throw sneakyThrow(ex);
        }
    }

    /**
     * Tries each Visual Studio folder under the ProgramFiles environment variable in array order
     * and returns the first vstest.console.exe that exists. When none exists it throws
     * InternalException with "vstest not found".
     */
    protected static File findVstestExe() {
		for (String versionName : visualStudioVersions) {
			File exeFile = new File(System.getenv("ProgramFiles"), versionName
					+ "\\Common7\\IDE\\CommonExtensions\\Microsoft\\TestWindow\\vstest.console.exe");
			if (exeFile.exists()) {
				return exeFile;
			}
		}
		throw new InternalException(null, "vstest not found", InternalException.INTERNAL_ERROR);
	}

    /**
     * Maps helper output containing the device-side error-code phrase to "The device is locked";
     * null, empty and all other text are returned unchanged.
     */
    private String toUserMessage(String res) {
    	if (res == null || res.isEmpty()) {
    		return res;
    	}
    	if (res.contains("the device side with error code ")) {
    		return "The device is locked";
    	}
		return res;
	}

	/**
	 * Copies the settings template into the product temp directory under a unique name and
	 * replaces the first-found placeholder text ">Device<" throughout with the device's full name.
	 * A leading "wp:" is stripped first, so "wp:Emulator A" becomes ">Emulator A<". The copy's
	 * absolute path is returned.
	 */
	private String patchSettingsForDevice(String settingsPath, WPDevice device) throws IOException {
        String deviceNameValue = ">Device<";
        File file = new File(settingsPath);
        String tempFileName = "temp_" + tempCounter.incrementAndGet() + "_" + file.getName();
        File tempFile = new File(TempFileManager.getInstance().getProductDir().getCanonicalPath(), tempFileName);
        FileUtils.copyFile(file, tempFile);
        String deviceName = device.getFullName();
        if (deviceName.startsWith("wp:")) {
            deviceName = CommonFuncs.substringAfter(deviceName, "wp:");
        }
        FileUtils.replaceInFile(tempFile, deviceNameValue, ">" + deviceName + "<");
        return tempFile.getAbsolutePath();
    }

    /**
     * Returns null on macOS, so callers must handle a missing list; elsewhere it lists connected
     * devices with the local helper.
     */
    public synchronized WPDeviceListMsg listConnectedDevices() {
        if (OperatingSystemUtil.isOsx()) {
            return null;
        }
        return listDevicesFiltered(false, null, false);
    }
    
    /**
     * Runs devList restricted to connected devices; Gson returns null if the command result is
     * null.
     */
    public synchronized WPDeviceListMsg listDevicesFiltered(boolean isCloud, String cloudServerHost, boolean agentSecured) {
        String commandResult = runCommand(new String[]{wp8Exe.getAbsolutePath(), devListCommand, connectedOnlyFlag, "True"}, defaultTimeoutMs, isCloud, cloudServerHost, agentSecured);
        return    gson.fromJson(commandResult, WPDeviceListMsg.class);
    }
    
    public synchronized WPDeviceListMsg listDevicesWithIpAddresses() {
        if (OperatingSystemUtil.isOsx()) {
            return null;
        }
        return listDevicesWithIpAddressesFiltered(false, null, false);
    }

    /**
     * Same as listDevicesFiltered but adds -withIpAddresses True to the argument array.
     */
    public synchronized WPDeviceListMsg listDevicesWithIpAddressesFiltered(boolean isCloud, String cloudServerHost, boolean agentSecured) {
        String commandResult = runCommand(new String[] {wp8Exe.getAbsolutePath(), devListCommand, connectedOnlyFlag, "True", withIpAddressesFlag, "True"}, defaultTimeoutMs, isCloud, cloudServerHost, agentSecured);
        return    gson.fromJson(commandResult, WPDeviceListMsg.class);
    }

    public synchronized WPApplicationListMsg listApplications(String deviceId, boolean isCloud, String cloudServerHost, boolean agentSecured) {
        String commandResult = runCommand(new String[] {wp8Exe.getAbsolutePath(), appListCommand, deviceFlag, deviceId}, defaultTimeoutMs, isCloud, cloudServerHost, agentSecured);
        return gson.fromJson(commandResult, WPApplicationListMsg.class);
    }

    /**
     * Always runs locally; the simulator flag is sent as the lowercase text "true" or "false".
     */
    public synchronized WPGeneralMsg instrumentApplication(String xapPath, String outXapPath, boolean isSimulator, String seeTestVersion) {
        String commandResult = runCommand(new String[] {wp8Exe.getAbsolutePath(), appInstrumentCommand, xapFlag, xapPath, outXapFlag, outXapPath, isSimulatorFlag, isSimulator ? "true" : "false", seeTestVersionFlag, seeTestVersion}, defaultTimeoutMs, false, null, false);
        return    gson.fromJson(commandResult, WPGeneralMsg.class);
    }

    /**
     * Uses the longer 120 second timeout because installation can take longer than other verbs.
     */
    public synchronized WPGeneralMsg installApplication(String deviceId, String xapPath, boolean isCloud, String cloudServerHost, boolean agentSecured) {
        String commandResult = runCommand(new String[] {wp8Exe.getAbsolutePath(), appInstallCommand, deviceFlag, deviceId, xapFlag, xapPath}, installTimeoutMs, isCloud, cloudServerHost, agentSecured);
        return gson.fromJson(commandResult, WPGeneralMsg.class);
    }

    /**
     * For cloud, opens a service with a 60 second client timeout, passes the command timeout in
     * whole seconds and the full argument array, and closes the client in finally. Locally, runs
     * the helper in its own folder and strips any text before the JSON.
     */
    public synchronized String runCommand(String[] cmd, int timeoutMs, boolean isCloud, String cloudServerHost, boolean agentSecured) {
        if (isCloud) {
            String toRet = null;
            WPDevicesService service = null;
            try {
                service = createService(60, cloudServerHost, agentSecured);
                // The array still starts with this machine's absolute WP8.exe path; the remote
                // side receives it exactly as built here.
                toRet = service.runWP8Command(timeoutMs / 1000, cmd);
            } finally {
                if (service != null) {
                    AgentManagementClientFactory.closeClient(service);
                }
            }
            return toRet;
        }

        ProcessResult runRes = InstrumentationUtils.runCommand(wp8Exe.getParentFile(), timeoutMs, cmd);
        return extractJson(runRes.result);
    }

    /**
     * Throws InternalError for a null device. After launching, local devices are switched to
     * landscape, and a true result is taken as a live connection before the instrumentation
     * version is fetched and logged. The launch result is returned whatever happens afterwards.
     */
    public synchronized WPLaunchApplicationMsg launchApplication(Device device, String package_, boolean launchOnly, boolean isCloud, String cloudServerHost, boolean agentSecured) {
    	if (device==null){
    		log.error("launchApplication: device is null");
            throw new InternalError("launchApplication: device is null");
    	}
    	String deviceId = device.getDeviceInfo().getWpIdentifier();
    	String timeout = launchOnly ? launchTimeoutValue : noDiscoverValue;
    	String commandResult = runCommand(new String[] {wp8Exe.getAbsolutePath(), appLaunchCommand, deviceFlag, deviceId, appFlag, package_, timeoutFlag, timeout}, defaultTimeoutMs, isCloud, cloudServerHost, agentSecured);     
        WPLaunchApplicationMsg launchResult = gson.fromJson(commandResult, WPLaunchApplicationMsg.class);                
        if(!device.getDeviceInfo().isRemote()){
    		if (((WPDevice)device).setLandscape(true)) {
                try {
                	// A RuntimeException from this query is taken to mean the app was instrumented
                	// by an older tool version, and only an info message is logged.
                	WPGeneralMsg instrumentVersionResult = fetchInstrumentVersion(device);
        			log.info("Launch instrumented application : " + instrumentVersionResult.getValue());		
                } catch (RuntimeException e) {
    				log.info("Launch instrumented application : Application was instrumented via old seeTest version. Supported version are 7.3 and above.\r\n" +
    		                "(To see Instrumentation Version please re-instrument application.)");
                }
    		} else {
    			log.error("launchApplication: Connection is unavailable to device, deviceId = "+deviceId);
    		}
    	}
        return launchResult;
    }

    public WPGeneralMsg uninstallApplication(String deviceId, String package_, boolean isCloud, String cloudServerHost, boolean agentSecured) {
        return runAppCommand(appUninstallCommand, deviceId, package_, isCloud, cloudServerHost, agentSecured);
    }

    public WPGeneralMsg terminateApplication(String deviceId, String package_, boolean isCloud, String cloudServerHost, boolean agentSecured) {
        return runAppCommand(appTerminateCommand, deviceId, package_, isCloud, cloudServerHost, agentSecured);
    }

    /**
     * Shared builder for verbs that need only a device id and an app id, such as uninstall and
     * terminate.
     */
    private synchronized WPGeneralMsg runAppCommand(String what, String deviceId, String package_, boolean isCloud, String cloudServerHost, boolean agentSecured) {
        String commandResult = runCommand(new String[] {wp8Exe.getAbsolutePath(), what, deviceFlag, deviceId, appFlag, package_}, defaultTimeoutMs, isCloud, cloudServerHost, agentSecured);
        return    gson.fromJson(commandResult, WPGeneralMsg.class);    
    }

    /**
     * On the cloud path the log text comes back from getDeviceLog and is written by this class
     * into a file at destinationDirectory, and the status message is built here: 0 on success, 1
     * on any exception. Locally the path is passed to the helper with -path and the helper's JSON
     * is parsed.
     */
    public synchronized WPGeneralMsg downloadAppLog(String deviceId, String appId, String destinationDirectory, boolean isCloud, String cloudServerHost, boolean agentSecured) {
        String[] command = new String[] {wp8Exe.getAbsolutePath(), appDownloadLogCommand, deviceFlag, deviceId, appFlag, appId, pathFlag, destinationDirectory};
        if (isCloud) {
            WPDevicesService service = null;
            try {
                service = createService(60, cloudServerHost, agentSecured);
                String logData = service.getDeviceLog(longTimeoutMs  / 1000, command);
                // Here destinationDirectory is used as a file path, not a folder; commons-io write
                // uses the platform default encoding.
                org.apache.commons.io.FileUtils.write(new File(destinationDirectory), logData);
                WPGeneralMsg msg = new WPGeneralMsg();
                msg.setStatusCode(0);
                msg.setStatusDescription("Downloaded log successfully");
                return msg;
            } catch (Exception e) {
            	log.error("Cannot download log file from cloud Windows Phone device", e);
                WPGeneralMsg msg = new WPGeneralMsg();
                msg.setStatusCode(1);
                msg.setStatusDescription("Cannot download log");
                return msg;
            } finally {
                if (service != null) {
                    AgentManagementClientFactory.closeClient(service);
                }
            }
        }
        // Only reached when isCloud is false, so the host and secured arguments have no effect in
        // runCommand.
        String commandResult = runCommand(command, defaultTimeoutMs, false, cloudServerHost, agentSecured);
        return    gson.fromJson(commandResult, WPGeneralMsg.class);
    }

    public synchronized WPGeneralMsg clearAppLog(String deviceId, String appId, boolean isCloud, String cloudServerHost, boolean agentSecured) {
        String commandResult = runCommand(new String[] {wp8Exe.getAbsolutePath(), appClearLogCommand, deviceFlag, deviceId, appFlag, appId}, defaultTimeoutMs, isCloud, cloudServerHost, agentSecured);
        return    gson.fromJson(commandResult, WPGeneralMsg.class);
    }

    /**
     * Sends the original command and waits for its reply, then changes the same payload to a Tap
     * event and sends it to /json/invokeEvent on a separate WPCommandThread. It returns the first
     * reply without waiting for the tap. The first payload is serialized before eventName is set,
     * so it does not carry "Tap".
     */
    private WPGeneralMsg sendTapEvent(Device device, String url, WPCommandData data) {
    	WPGeneralMsg generalMsg = WPDeviceManager.getInstance().sendCommand(device, url, data);
    	//follow-up tap event, sent from a separate thread
    	String tapUrl = "/json/invokeEvent";
    	data.eventName = "Tap";
    	WPCommandThread[] wpCommandThreads = new WPCommandThread[1];
    	wpCommandThreads[0] = new WPCommandThread(this, device, tapUrl, data);
    	wpCommandThreads[0].start();
    	return generalMsg;
    }
    
    /**
     * Sends to the host port; sendHostCommandChecked below does exactly the same.
     */
    private WPGeneralMsg sendHostCommand(Device device, String url, WPCommandData data) {
    	return WPDeviceManager.getInstance().sendCommandToHost(device, url, data);
    }
    private WPGeneralMsg sendHostCommandChecked(Device device, String url, WPCommandData data) {
    	return WPDeviceManager.getInstance().sendCommandToHost(device, url, data);
    }
    
    /**
     * Sends both points to the host-side slide gesture; sendCommandToHost may rewrite them for the
     * current orientation.
     */
    public WPGeneralMsg swipeGesture(Device device, Point startPoint, Point endPoint) {
    	WPCommandData data = new WPCommandData(startPoint, endPoint);
    	return WPDeviceManager.getInstance().sendHostCommandChecked(device, "/json/gesture.slide", data);
    }

    /**
     * Numeric values travel as strings in the payload, for example a flick length of 300 becomes
     * "300".
     */
    public WPGeneralMsg flickGesture(Device device, Point startPoint, int flickLength, String flickDirection, int durationInMilliseconds) {
    	WPCommandData data = new WPCommandData();
    	data.startPoint = startPoint;
    	data.flickLength = String.valueOf(flickLength);
    	data.flickDirection = flickDirection;
    	data.durationInMilliseconds = String.valueOf(durationInMilliseconds);
    	return WPDeviceManager.getInstance().sendHostCommandChecked(device, "/json/gesture.flick", data);
    }

    /**
     * Posts to the device-side port 31343 and parses the reply into a general message, using a new
     * Gson each time.
     */
    public WPGeneralMsg sendCommand(Device device, String command, WPCommandData data) {
        return new Gson().fromJson(postCommand(device, command, data), WPGeneralMsg.class);
    }

    /**
     * For WP8 devices the orientation transformer rewrites the payload before it is sent, so
     * coordinates given in screen terms are adjusted for rotation; other device types are sent
     * unchanged to port 31213.
     */
    public WPGeneralMsg sendCommandToHost(Device device, String command, WPCommandData data) {
    	if (device.getDeviceInfo().getDeviceType() == DeviceType.WP8){
    		((WPDevice)device).getOrientationTransformer().transformCommand(data);
    	}
        return new Gson().fromJson(postCommandToHost(device, command, data), WPGeneralMsg.class);
    }

    public synchronized String getVersionInfo(Device device, boolean isConnection) {
    	return queryVersionInfo(device, isConnection, false);
    }
    
    /**
     * Local devices return null. With isConnection, /v is queried on the connection host at port
     * 31343; otherwise /vs (static) or /vu is queried on the host at port 31213.
     */
    public synchronized String queryVersionInfo(Device device, boolean isConnection, boolean useStaticVersion) {
    	if (!device.getDeviceInfo().isRemote()) {
    		return null; 
    	}
    	String url; 
    	int seeTestUpdatePort;
    	String seeTestUpdateHost;
    	if (isConnection){
			url = "/v";
			seeTestUpdatePort = 31343;
			seeTestUpdateHost = device.getDeviceInfo().getConnectionHost();
		}else{
			if (useStaticVersion){
				url = "/vs";
			}else{
				url = "/vu";
			}
			seeTestUpdatePort = 31213;
			seeTestUpdateHost = device.getDeviceInfo().getHost();
		}
		return postRequest(device, url, null, seeTestUpdateHost, seeTestUpdatePort);
	}
    
    /**
     * Device-side requests go to the connection host on port 31343.
     */
    private String postCommand(Device device, String url, WPCommandData data) {
		return postRequest(device, url, data, device.getDeviceInfo().getConnectionHost(), 31343);
	}
    
	/**
	 * Host-side requests, such as gestures and buttons, go to the device's host on port 31213.
	 */
	private String postCommandToHost(Device device, String url,
			WPCommandData data) {
		return postRequest(device, url, data, device.getDeviceInfo().getHost(), 31213);
	}

	private String postRequest(Device device, String url, WPCommandData data,
			String host, int port) {
		String response;
        if (device.getDeviceInfo().isRemote()) {
            WPDevicesService service = null;
            try {
            	String dataJson;
            	if(data == null){
            		dataJson = "{}";
            	}else{
            		dataJson = gson.toJson(data);
            	}
                service = ((WPDevice)device).getDeviceService(60);
                response = service.runCommandOnDevice(host, url, dataJson, port);
            } finally {
                if (service != null) {
                    AgentManagementClientFactory.closeClient(service);
                }
            }
        } else {
        	PooledHttpClient client = new PooledHttpClient();
            String vurl = "http://" + host + ":" + port + url;
        	if(data == null){
        		data = new WPCommandData();
        	}
            response = client.postWPCommand(vurl, data);             
        }
	    return response;
	}

    /**
     * Returns the text from the first '{', so "Loading\n{...}" yields "{...}". Without a brace it
     * returns from the first newline, which keeps the newline: "head\nbody" gives "\nbody". With
     * neither it returns the whole string. runRes must be non-null.
     */
    private String extractJson(String runRes) {
        int jsonStart = runRes.indexOf("{");
        int resultStart;
        if (jsonStart != -1) {
            resultStart = jsonStart;
        } else {
            resultStart = Math.max(runRes.indexOf("\n"), 0);
        }
        return runRes.substring(resultStart);
    }

    /**
     * Resolves the UI node to its first matching element (index 0) and derives the locator from
     * that element, not from the node's own properties.
     */
    public WPGeneralMsg pushButton(Device device, UiNode nativeElement) {
        String xPath = toXPath(((WPDevice)device).findElement(nativeElement, 0));
        return sendCommand(device, "/json/pushButton", new WPCommandData(xPath));
    }

    public WPGeneralMsg setElementValue(Device device, UiNode nativeElement, String value) {
        String xPath = toXPath(((WPDevice)device).findElement(nativeElement, 0));
        WPCommandData data = new WPCommandData(xPath, value);
        return WPDeviceManager.getInstance().sendCommand(device, "/json/setValue", data);
    }

	public WPGeneralMsg setValue(Device device, WPElement element, String value) {
		String xPath = toXPath(element);
		WPCommandData data = new WPCommandData(xPath, value);
		return WPDeviceManager.getInstance().sendCommand(device, "/json/setValue", data);
	}
	
    /**
     * Targets whatever element currently has focus through the fn:focused() locator instead of a
     * computed XPath.
     */
    public WPGeneralMsg setFocusedValue(Device device, String value) {
    	String xPath = getFocusedXPath();
    	WPCommandData data = new WPCommandData(xPath, value);
        return WPDeviceManager.getInstance().sendCommand(device, "/json/setValue", data);
    }

	public WPGeneralMsg setPropertyValue(Device device, WPElement element, String property, String value) {
		String xPath = toXPath(element);
		WPCommandData data = new WPCommandData(xPath, value);
		data.property=property;
		return WPDeviceManager.getInstance().sendCommand(device, "/json/setPropertyValue", data);
	}
	
	/**
	 * The option travels in the payload's property field to the same /json/setValue endpoint as
	 * setValue.
	 */
	public WPGeneralMsg setValueWithOption(Device device, WPElement element, String value, String option) {
		WPCommandData data = new WPCommandData(toXPath(element), value);
		data.property = option;
		return WPDeviceManager.getInstance().sendCommand(device, "/json/setValue", data);
	}

	/**
	 * Sends only a locator and key to /json/setValue, with no value.
	 */
	public WPGeneralMsg setValueByKey(Device device, WPElement element, String key) {
		WPCommandData data = new WPCommandData(toXPath(element));
		data.key = key;
		return WPDeviceManager.getInstance().sendCommand(device, "/json/setValue", data);
	}

	public WPGeneralMsg refreshElement(Device device, WPElement element) {
		return WPDeviceManager.getInstance().sendCommand(device, "/json/refresh", new WPCommandData(toXPath(element)));
	}

	public WPGeneralMsg setSlider(Device device, WPElement element, String value) {
		String xPath = toXPath(element);
		WPCommandData data = new WPCommandData(xPath, value);
		return WPDeviceManager.getInstance().sendCommand(device, "/json/setSlider", data);
	}

	public WPGeneralMsg getDeviceInfo(Device device) {
    	return WPDeviceManager.getInstance().sendCommand(device, "/json/getDeviceInfo", null);
    }
    
    /**
     * Both flags are sent as the strings "true" or "false".
     */
    public WPGeneralMsg clearHybridCache(Device device, boolean cookies, boolean cache) {
    	WPCommandData data = new WPCommandData();
    	data.CacheClear= Boolean.toString(cache);
    	data.CookiesClear= Boolean.toString(cookies);
    	return WPDeviceManager.getInstance().sendCommand(device, "/json/hybridClearCache", data);
    }
    
    private WPGeneralMsg fetchOrientation(Device device) {
    	return WPDeviceManager.getInstance().sendCommand(device, "/json/getOrientation", null);
    }
    
    private WPGeneralMsg fetchInstrumentVersion(Device device){
    	return WPDeviceManager.getInstance().sendCommand(device, "/json/instrumentVersion", null);
    }

    /**
     * Only "LandscapeLeft" and "LandscapeRight" map to LANDSCAPE; any other value, including null,
     * stays PORTRAIT.
     */
    public Orientation getOrientation(Device device) {
    	Orientation orientation = Orientation.PORTRAIT;
        String orient = fetchOrientation(device).getValue();
        if ("LandscapeLeft".equals(orient) || "LandscapeRight".equals(orient)) 
        {
        	orientation= Orientation.LANDSCAPE; 
        }
        return orientation;
    }

    /**
     * Sends the orientation lock first, leaving supportedOrientations unset for orientations other
     * than portrait and landscape. For WP8 devices portrait registers a listener. Landscape tries
     * to attach a progress dialog timer and falls back to the listener if that throws anything.
     */
    public WPGeneralMsg setOrientation(Device device, Orientation orientation) {
    	WPCommandData data = new WPCommandData();
    	if(orientation == Orientation.PORTRAIT)
    	{
        	data.supportedOrientations="Portrait";
    	}
    	else if(orientation == Orientation.LANDSCAPE)
    	{
        	data.supportedOrientations="Landscape";
    	}
    	WPGeneralMsg msg = WPDeviceManager.getInstance().sendCommand(device, "/json/lockOrientation", data);
    	if(device.getDeviceInfo().getDeviceType() == DeviceType.WP8){
    		WPDevice wpDevice = (WPDevice)device;
    		if(orientation == Orientation.PORTRAIT){
    			wpDevice.addListener(orientation);
    		}else{    			
    			try{
        			wpDevice.setProgressDialog(new TaskTimer(log));
        		}catch (Throwable e) {
        			wpDevice.addListener(orientation);
        		}
    		}
    	}
    	return msg;
    }

	public WPGeneralMsg executeJavaScript(Device device, WPElement element, String script) {
		String xPath = toXPath(element);
		WPCommandData data = new WPCommandData(xPath);
		data.script = script;
		return WPDeviceManager.getInstance().sendCommand(device, "/json/javaScript", data);
	}
	
	public WPGeneralMsg getApplicationType(Device device) {
    	return WPDeviceManager.getInstance().sendCommand(device, "/json/applicationType", null);
    }
	
	public WPGeneralMsg getApplicationId(Device device) {
    	return WPDeviceManager.getInstance().sendCommand(device, "/json/applicationId", null);
    }

	public WPGeneralMsg closeApp(Device device) {
		return WPDeviceManager.getInstance().sendCommand(device, "/json/closeApp", null);
	}
	
	public WPGeneralMsg getApplicationMemoryUsage(Device device) {
    	return WPDeviceManager.getInstance().sendCommand(device, "/json/applicationMemoryUsage", null);
    }

	public WPGeneralMsg getBatteryStatus(Device device) {
		return WPDeviceManager.getInstance().sendCommand(device, "/json/batteryStatus", null);
	}

	public WPGeneralMsg startCpuUsage(Device device, int samplesCount, int samplesFrequency) {
		WPCommandData data = new WPCommandData();
    	data.samplesCount=String.valueOf(samplesCount);
    	data.samplesFrequency=String.valueOf(samplesFrequency);
		return WPDeviceManager.getInstance().sendCommand(device, "/json/cpuUsageBegin", data);
	}

	public WPGeneralMsg stopCpuUsage(Device device) {
		return WPDeviceManager.getInstance().sendCommand(device, "/json/cpuUsageEnd", null);
	}

	/**
	 * Unlike most queries, the reply is parsed as monitor data rather than a general message.
	 */
	public WPGetMonitorDataMsg getCpuUsageData(Device device) {
		String result = postCommand(device, "/json/cpuUsageGetData", null);
		return new Gson().fromJson(result, WPGetMonitorDataMsg.class);
	}

	public WPGeneralMsg scrollToListItem(Device device, WPElement element, String itemTextProperty, int occurrence, boolean click) {
		String xPath = toXPath(element);
		String itemQuery = buildLocator("Item", itemTextProperty, occurrence);
		WPCommandData data = new WPCommandData(xPath);
		data.itemQuery=itemQuery;
		if (click) {
			data.isClick="true";
		}
		return WPDeviceManager.getInstance().sendCommand(device, "/json/scrollToListItem", data);
	}

	/**
	 * isInvisibleItemsIncluded is sent in the payload's isVisible field as "true" or "false".
	 */
	public WPGeneralMsg getListItemCount(Device device, WPElement element, boolean isInvisibleItemsIncluded) {
		String xPath = toXPath(element);
		WPCommandData data = new WPCommandData(xPath);
		data.isVisible=Boolean.toString(isInvisibleItemsIncluded);
		return WPDeviceManager.getInstance().sendCommand(device, "/json/getListItemCount", data);
	}

	public WPGeneralMsg getValue(Device device, WPElement element) {
		String xPath = toXPath(element);
		WPCommandData data = new WPCommandData(xPath);
		return WPDeviceManager.getInstance().sendCommand(device, "/json/getValue", data);
	}

	public WPGetMethodsMsg getMethods(Device device, WPElement element) {
		String json = fetchMethodsJson(device, element);
		return new Gson().fromJson(json, WPGetMethodsMsg.class);
	}

	/**
	 * Returns the raw JSON so callers can parse it themselves; getMethods parses it into
	 * WPGetMethodsMsg.
	 */
	public String fetchMethodsJson(Device device, WPElement element) {
		String xPath = toXPath(element);
		return postCommand(device, "/json/getMethods", new WPCommandData(xPath));
	}

	public WPGeneralMsg callMethod(Device device, WPElement element, String methodName, String[] arguments) {
		String xPath = toXPath(element);
		WPCommandData data = new WPCommandData(xPath);
		data.name=methodName;
		data.arguments=arguments;
		return WPDeviceManager.getInstance().sendCommand(device, "/json/callMethod", data);
	}

	public WPGeneralMsg getPropertyValue(Device device, WPElement element, String propertyName) {
		String xPath = toXPath(element);
		WPCommandData data = new WPCommandData(xPath);
		data.property=propertyName;
		return WPDeviceManager.getInstance().sendCommand(device, "/json/getPropertyValue", data);
	}

	/**
	 * Resolves the node to an element first; scrollByOffset below sends the same payload for an
	 * element the caller already has.
	 */
	public WPGeneralMsg scrollElement(Device device, UiNode nativeElement, int offsetX, int offsetY) {
        String xPath = toXPath(((WPDevice)device).findElement(nativeElement, 0));
        WPCommandData data = new WPCommandData(xPath);
        data.scrollOffsetX=String.valueOf(offsetX);
        data.scrollOffsetY=String.valueOf(offsetY);
        return WPDeviceManager.getInstance().sendCommand(device, "/json/scroll", data);
	}
	
	public WPGeneralMsg scrollByOffset(Device device, WPElement element, int offsetX, int offsetY) {
        String xPath = toXPath(element);
        WPCommandData data = new WPCommandData(xPath);
        data.scrollOffsetX=String.valueOf(offsetX);
        data.scrollOffsetY=String.valueOf(offsetY);
        return WPDeviceManager.getInstance().sendCommand(device, "/json/scroll", data);
	}
	
	public WPGeneralMsg appendElementValue(Device device, UiNode nativeElement, String value) {
        String xPath = toXPath(((WPDevice)device).findElement(nativeElement, 0));
        WPCommandData data = new WPCommandData(xPath, value);
        return WPDeviceManager.getInstance().sendCommand(device, "/json/appendValue", data);
	}
	
	public WPGeneralMsg appendValue(Device device, WPElement element, String value) {
    	String xPath = toXPath(element);
        WPCommandData data = new WPCommandData(xPath, value);
        return WPDeviceManager.getInstance().sendCommand(device, "/json/appendValue", data);
	}
	
	/**
	 * Keys go to the host keyboard endpoint, not into a located element.
	 */
	public WPGeneralMsg typeKeys(Device device, String keys) {
		WPCommandData data = new WPCommandData();
		data.keys=keys;
		return WPDeviceManager.getInstance().sendCommandToHost(device, "/json/keyboard.string", data);
	}
	
	public WPGeneralMsg holdElement(Device device, UiNode nativeElement) {
		String xPath = null;
		String elementClass = nativeElement.getPropertyValue("class");
		String baseClass = nativeElement.getPropertyValue("baseClass");
		if ("Button".equalsIgnoreCase(baseClass) //UI Element
				|| "ListBoxItem".equalsIgnoreCase(baseClass)) {
			xPath = buildPropertyXPath(elementClass, "Content", nativeElement.getPropertyValue("content"));  
		} else if ("ApplicationBarIconButton".equalsIgnoreCase(baseClass)) { //Menu Element
			return openAppBarElement(device, nativeElement);
		} else if ("MessageBoxButton".equalsIgnoreCase(baseClass)) { //Message box button
			return pressMessageBoxButtonElement(device, nativeElement);
		} else {
			xPath = buildPropertyXPath(elementClass, "x:Name", nativeElement.getPropertyValue("name"));
		}
        WPCommandData data = new WPCommandData(xPath);
        data.eventName = "Hold";
        return WPDeviceManager.getInstance().sendCommand(device, "/json/invokeEvent", data);
	}

	/**
	 * Uses the same baseClass routing as holdElement, but the fallback prefers the raw screen
	 * bounds over x:Name. The click is sent through sendTapEvent, so a Tap event follows. The node
	 * must be this package's WPElement or the cast throws ClassCastException.
	 */
	public WPGeneralMsg clickElement(Device device, UiNode nativeElement) {
		com.torlelin.image.agent.wp.WPElement wpNode = (com.torlelin.image.agent.wp.WPElement) nativeElement;
		String xPath = null;
		String elementClass = nativeElement.getPropertyValue("class");
		String baseClass = nativeElement.getPropertyValue("baseClass");
		if ("Button".equalsIgnoreCase(baseClass) //UI Element
				|| "ListBoxItem".equalsIgnoreCase(baseClass)) {
			xPath = buildPropertyXPath(elementClass, "Content", nativeElement.getPropertyValue("content"));
		} else if ("ApplicationBarIconButton".equalsIgnoreCase(baseClass)) { //Menu Element
			return openAppBarElement(device, nativeElement);
		} else if ("MessageBoxButton".equalsIgnoreCase(baseClass)) { //Message box button
			return pressMessageBoxButtonElement(device, nativeElement);
		} else {
			if (wpNode.getRawBounds() != null && !wpNode.getRawBounds().isEmpty()) {
				xPath = buildPropertyXPath(elementClass, "et:screenRect", wpNode.getRawBounds());
			} else {
				xPath = buildPropertyXPath(elementClass, "x:Name", nativeElement.getPropertyValue("name"));
			}
		}
        WPCommandData data = new WPCommandData(xPath);
        return WPDeviceManager.getInstance().sendTapEvent(device, "/json/click", data);
	}

	public WPGeneralMsg tapPoint(Device device, Point pos) {
    	WPCommandData data = new WPCommandData(pos);
    	return WPDeviceManager.getInstance().sendHostCommand(device, "/json/gesture.tap", data);
    }

	public WPGeneralMsg pressAndHoldPoint(Device device, Point pos) {
		WPCommandData data = new WPCommandData(pos);
		return WPDeviceManager.getInstance().sendHostCommand(device, "/json/gesture.pressandhold", data);
	}

	/**
	 * Remote devices only; local devices always throw. The device side (31343) is checked when
	 * isConnectivity is true, otherwise the host side (31213). A "{}" reply means success and
	 * returns null; any other reply is thrown as a RuntimeException carrying its text.
	 */
	public String checkConnectivity(Device device, boolean isConnectivity) {
		String url = "/checkConnectivity";
        if (device.getDeviceInfo().isRemote()) {
        	int port;
        	String host;
    		if(isConnectivity){
    			port = 31343;
    			host = device.getDeviceInfo().getConnectionHost();
    		}else{
    			port = 31213;
    			host = device.getDeviceInfo().getHost();
    		}
        	String rez = postRequest(device, url, null, host, port);
        	if (!("{}".equals(rez))) {
        		throw new RuntimeException(rez);
			}
			return null;
        } else {
            throw new RuntimeException("Cannot check remote device connectivity on local device.");
        }
	}

	public WPGeneralMsg clickItem(Device device, WPElement element) {
		String xPath = toXPath(element);
		WPCommandData data = new WPCommandData(xPath);
    	return WPDeviceManager.getInstance().sendTapEvent(device, "/json/click", data);
    }
	
	public WPGeneralMsg holdItem(Device device, WPElement element) {
		String xPath = toXPath(element);
		WPCommandData data = new WPCommandData(xPath);
		data.eventName = "Hold";
        return WPDeviceManager.getInstance().sendCommand(device, "/json/invokeEvent", data);
    }

	public WPGeneralMsg openAppBar(Device device, WPElement element) {
		String xPath = toXPath(element);
        WPCommandData data = new WPCommandData(xPath);
        return WPDeviceManager.getInstance().sendCommand(device, "/json/appBar", data);
	}

	public WPGeneralMsg openAppBarElement(Device device,
			UiNode nativeElement) {
		String xPath = toXPath(((WPDevice)device).findElement(nativeElement, 0));
        WPCommandData data = new WPCommandData(xPath);
        return WPDeviceManager.getInstance().sendCommand(device, "/json/appBar", data);
	}

	public WPGeneralMsg pressMessageBoxButtonElement(Device device,
			UiNode nativeElement) {
		String text = nativeElement.getPropertyValue("text");
		return selectMessageBoxButton(device, text);
	}	

	public WPGeneralMsg pressMessageBoxButton(Device device, WPElement element) {
		String text = element.getText();
		return selectMessageBoxButton(device, text);
	}

	/**
	 * Case-insensitive "OK" sends "0", "Cancel" sends "1", and any other text, including null,
	 * sends "9".
	 */
	private WPGeneralMsg selectMessageBoxButton(Device device, String text) {
		String buttonHex = "9";
		if (text != null && text.equalsIgnoreCase("OK")) {
			buttonHex = "0";
		} else if (text != null && text.equalsIgnoreCase("Cancel")) {
			buttonHex = "1";
		}
		WPCommandData data = new WPCommandData();
		data.button=buttonHex;
		return WPDeviceManager.getInstance().sendCommand(device, "/json/messageBox", data);
	}

	/**
	 * Unlike tapPoint, these coordinates go to the device-side invokeEvent endpoint without
	 * orientation rewriting.
	 */
	public WPGeneralMsg holdAtPoint(Device device, int x, int y) {
		WPCommandData data = new WPCommandData(x, y);
    	data.eventName = "Hold";
    	return WPDeviceManager.getInstance().sendCommand(device, "/json/invokeEvent", data);
	}

	public WPGeneralMsg selectIndex(Device device, WPElement element, int index) {
		String xPath = toXPath(element);
        WPCommandData data = new WPCommandData(xPath);
    	data.index=String.valueOf(index);
    	return WPDeviceManager.getInstance().sendCommand(device, "/json/selectIndex", data);
	}

	/**
	 * No payload; sendCommandToHost still runs the orientation transformer for WP8 devices before
	 * posting.
	 */
	public WPGeneralMsg pressBack(Device device) {
		return WPDeviceManager.getInstance().sendCommandToHost(device, "/json/buttons.back", null);
	}
	
	public WPGeneralMsg pressStart(Device device) {
		return WPDeviceManager.getInstance().sendCommandToHost(device, "/json/buttons.start", null);
	}

	/**
	 * Runs setupDevice first so that the coded UI test and parameters are in place, logging rather
	 * than propagating its failures, then sends the unlock to the host.
	 */
	public WPGeneralMsg unlockDevice(WPDevice device) {
		try {
			setupDevice(device);
		} catch (Exception e) {
			log.error(e);
		}
		return WPDeviceManager.getInstance().sendCommandToHost(device, "/json/unlock", null);
	}
	
	/**
	 * Sends a single key/value pair to the host, as setupDevice does for screenshotsFrequency.
	 */
	public WPGeneralMsg setParameter(WPDevice device, String key, String value) {
		WPCommandData data = new WPCommandData();
		data.key = key;
		data.value = value;
		return WPDeviceManager.getInstance().sendCommandToHost(device, "/json/parameter.set", data);
	}

	private String buildPredicateXPath(String elementClass, String propertyName, String propertyValue, int elementIndex) {
    	String xpathForfindingElement;
    	if(propertyName != null && propertyValue != null){
    		xpathForfindingElement = "COMP_TYPE[@PROP_NAME=\"PROP_VALUE\"][ELEMENT_INDEX]".replaceFirst("PROP_NAME", Matcher.quoteReplacement(propertyName)).replaceFirst("PROP_VALUE", Matcher.quoteReplacement(propertyValue));
    	}else{
    		xpathForfindingElement = "COMP_TYPE[ELEMENT_INDEX]";
    	}
        xpathForfindingElement = xpathForfindingElement.replaceFirst("COMP_TYPE", Matcher.quoteReplacement(elementClass));
		xpathForfindingElement = xpathForfindingElement.replaceFirst("ELEMENT_INDEX", String.valueOf(elementIndex));	    
        return xpathForfindingElement;
	}

	/**
	 * Splits at the first '=' only, so "Text=a=b" gives property "Text" and value "a=b".
	 */
	private String buildLocator(String elementClass, String text, int occurrence) {
		int separatorIndex = text.indexOf('=');
		if(separatorIndex >= 0){
			String property = text.substring(0, separatorIndex);
			String value = text.substring(separatorIndex+1);
			return buildPredicateXPath(elementClass, property, value, occurrence);
		}else{
			return buildIndexXPath(elementClass, occurrence);
		}
	}
	
	private String buildPropertyXPath(String elementClass, String propertyName, String propertyValue) {
		return buildPredicateXPath(elementClass, propertyName, propertyValue, 0);
	}

	private String buildIndexXPath(String elementClass, int elementIndex) {
		return buildPredicateXPath(elementClass, null, null, elementIndex);
	}

	/**
	 * Chooses the locator in priority order: raw screen bounds, then x:Name, then position index
	 * when the element is editable or has no text and also has no content, then Text for
	 * non-clickable elements, and otherwise Content. The automation id stands in as the class part
	 * in every case.
	 */
	private String toXPath(WPElement element) {
		String xPath = null;
		if (element.getRawBounds()!= null && !element.getRawBounds().isEmpty()){
			xPath = buildPropertyXPath(element.getAutomationId(), "et:screenRect", element.getRawBounds());
		}else if(element.getName() != null && !element.getName().isEmpty()){
			xPath = buildPropertyXPath(element.getAutomationId(), "x:Name", element.getName());
		}else if(
				(WPConstants.isEditable(element.getType())||element.getText() == null || element.getText().isEmpty())&&
				(element.getContent() == null || element.getContent().isEmpty())){
			xPath = buildIndexXPath(element.getAutomationId(), element.getIndex());
		}else if(
				(!WPConstants.isClickable(element.getType()) && (element.getContent() == null || element.getContent().isEmpty() || (element.getText() != null && !element.getText().isEmpty())))){
			xPath = buildPropertyXPath(element.getAutomationId(), "Text", element.getText());
		}else{
			xPath = buildPropertyXPath(element.getAutomationId(), "Content", element.getContent());			
		}
		return xPath;
	}
	
	private String getFocusedXPath() {
		return "fn:focused()";
	}

    public static void main(String... args) {
    }
    
    /**
     * Expects "host:port" and converts seconds to milliseconds, so 60 becomes 60000.
     */
    public WPDevicesService createService(int timeoutSec, String cloudServerAddress, boolean agentSecured) {
        String[] hostPort = cloudServerAddress.split(":");        
        return AgentManagementClientFactory.createWPService(hostPort[0], Integer.parseInt(hostPort[1]), timeoutSec * 1000, agentSecured);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast is not checked at runtime and the original throwable is
        // thrown unchanged; the RuntimeException return type only lets call sites write "throw
        // sneakyThrow(ex)".
        throw (T) thrown;
    }

}
