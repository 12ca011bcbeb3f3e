/*
 * Runs at most one remote debug session, making a device attached to a remote agent reachable from
 * the local machine through a port forwarder. For Android it checks that the local and remote adb
 * versions match, turns off the local adb bridge, kills the local adb server and forwards the adb
 * server port to the agent. For iOS it starts the debug service on the agent and forwards a local
 * unix socket to the agent host. startDebug validates the request, builds and runs the forwarder,
 * and only then records the device and mode, registers the status listener and notifies callbacks.
 * stopDebug undoes these steps and re-enables the local bridge. All of this state lives in a
 * lazily created singleton, and the two entry points are synchronized on it.
 */
package com.torlelin.device.remotedebug;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceBridgeManager;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.imagestudio.AppUtils;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.OperatingSystemUtil;

import forwarder.BaseForwarder;
import forwarder.Forwarder;

import imagestudio.MessageDialog;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class RemoteDebugManager {

    /**
     * One name is used for both the Android and the iOS forwarder.
     */
    private static final String FORWARDER_NAME = "adb bridge";
    /**
     * Standard adb server port, passed as the first port to the Android forwarder, which is why
     * the local adb server is killed before the forwarder is created.
     */
    private static final int ADB_SERVER_PORT = 5037;
    static Logger _log = Logger.getLogger(RemoteDebugManager.class);
    private static RemoteDebugManager instance = null;
    /**
     * Stays -1 until an Android start reads the agent's Android port.
     */
    private int adbPort;
    /**
     * Set during startDebug; stopDebug does nothing while this is still null.
     */
    Forwarder forwarder = null;
    /**
     * Assigned only after the forwarder runs, so isActive and the isDebugged checks turn true only
     * for a session that actually started.
     */
    private Device device = null;
    private List<RemoteDebugCallback> listeners = new ArrayList<>();
    /**
     * NON while idle; stopDebug sets it back to NON.
     */
    private DebugMode debugMode = DebugMode.NON;
    /**
     * One shared listener, registered after a successful start and removed in stopDebug.
     */
    private static DeviceListener listener = new DebugDeviceListener();

    private RemoteDebugManager() {
        adbPort = -1;
    }

    // register device listener
    private void registerStatusListener() {
        try {
            // Failure is only logged, so a session that is already running is not undone when the
            // listener cannot be added.
            DeviceManager.getInstance().addDeviceListener(listener);
        } catch (Exception e) {
            _log.warn("Remote debug unable to add device status change listener");
        }
    }

    // unregister device listener
    public void unregisterStatusListener() {
        DeviceManager.getInstance().removeDeviceListener(listener);
    }

    public static RemoteDebugManager getInstance() {
        // Lazy creation under the class lock; concurrent first calls still get a single instance.
        synchronized (RemoteDebugManager.class) {
            if (instance == null) {
                instance = new RemoteDebugManager();
            }
        }
        return instance;
    }

    public static boolean isSupport(Device aDevice) {
        // remote android device, or remote iOS device when running on OSX
        if (aDevice == null || aDevice.getDeviceInfo() == null || !aDevice.getDeviceInfo().isRemote()) {
            return false;
        }
        DeviceInfo deviceInfo = aDevice.getDeviceInfo();
        return (DeviceType.ANDROID == deviceInfo.getDeviceType() || (OperatingSystemUtil.isOsx() && DeviceType.IOS_APP == deviceInfo.getDeviceType()));
    }

    public static boolean isAndroidSupported(Device aDevice) {
        return isSupport(aDevice) && (DeviceType.ANDROID == aDevice.getDeviceInfo().getDeviceType());
    }

    public boolean isActive() {
        return device != null;
    }

    public static boolean isDeviceReady(Device aDevice) {
        if (aDevice == null) {
            return false;
        }
        // Only the Ready and Open states count as ready; any other state, or null, gives false.
        return aDevice.getState() == DeviceStatus.Ready || aDevice.getState() == DeviceStatus.Open;
    }

    public boolean isDeviceDebugged(Device aDevice) {
        if (aDevice == null) {
            return false;
        }
        // Matching is by serial number, so a different Device object with the same serial counts
        // as debugged; getDeviceInfo is assumed to be non-null here.
        return isSerialDebugged(aDevice.getDeviceInfo().getSerialNumber());
    }

    public boolean isSerialDebugged(String aDeviceSerialNumber) {
        if (device == null || aDeviceSerialNumber == null) {
            return false;
        }
        return aDeviceSerialNumber.equals(device.getDeviceInfo().getSerialNumber());
    }

    /**
     * Teardown order: stop the agent's iOS service, close the forwarder, re-enable the local
     * bridge, notify callbacks while device and mode are still set, unregister the listener,
     * reopen an APPIUM device, and finally clear the state. Each step's failure is logged and does
     * not block the steps after it.
     */
    public synchronized void stopDebug() {
        if (forwarder == null) {
            return;
        }
        if (device != null && device.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP) {
            if (!AgentManagementClientFactory.createIosService(device.getDeviceInfo().getUniqueId().split(":")[0],
                    Integer.valueOf(device.getDeviceInfo().getUniqueId().split(":")[1]), 30000, device.getDeviceInfo().isAgentSecured()).stopIosDebugService()) {
                _log.error("could not close remote debug session");
            }
        }
        try {
            forwarder.close();
        } catch (Exception e) {
            // The log message depends on whether the forwarder had any open channels when closing
            // failed.
            if (forwarder.getChannels().size() == 0) {
                _log.warn("remote debug failed to close forwarder, forwarder wasn't running", e);
            } else {
                _log.warn("remote debug failed to close forwarder", e);
            }
        }
        try {
            // Runs for iOS sessions too, not only Android ones.
            DeviceBridgeManager.getInstance().enableLocalBridge();
        } catch (Exception e) {
            _log.warn("remote debug failed to enable local adb", e);
        }
        notifyStopped(device, debugMode);
        try {
            unregisterStatusListener();
        } catch (Exception e) {
            _log.warn("remote debug failed to remove device status change listener", e);
        }
        // startDebug closed the device for this mode, so it is reopened here.
        if (debugMode == DebugMode.APPIUM) {
            try {
                device.openDevice();
            } catch (Exception e) {
                _log.warn("remote debug failed to reinit ui automator", e);
            }
        }
        device = null;
        debugMode = DebugMode.NON;
    }

    private String getLocalAdbVersion() {
        try {
            // Runs "<adb path> version" from the folder that holds the adb binary, with a 5 second
            // limit; any failure becomes an InternalException.
            StudioConfiguration _config = StudioConfiguration.getInstance2();
            String adbStr = _config.getAdbPath();
            File adbFile = new File(adbStr);
            File workFolder = adbFile.getParentFile();
            return InstrumentationUtils.runCommand(workFolder, 5000, new String[]{adbStr, "version"}).result;
        } catch (Exception e) {
            _log.error("adb getting local version failed", e);
            throw new InternalException(null, "Unable to retrieve local machine adb version", InternalException.OPERATION_FAILURE);
        }
    }

    private String getRemoteAdbVersion(CloudAgentClient aAgent) {
        try {
            // Asks the agent to run "adb version", with a 60 second limit; any failure becomes an
            // InternalException.
            return aAgent.getAgentManagementService().runAdbShell(60000L, new String[]{"version"});
        } catch (Exception e) {
            _log.error("adb getting remote version failed", e);
            throw new InternalException(null, "Unable to retrieve remote machine adb version", InternalException.OPERATION_FAILURE);
        }
    }

    /**
     * Parses both version outputs into VersionInfo and requires them to be equal; it throws on a
     * missing version or on any mismatch, and the mismatch message shows both versions.
     */
    private void checkAdbVersions(CloudAgentClient aAgent) {
        String errorMsg = null;
        String nativError = null;
        VersionInfo localVersion;
        VersionInfo deviceVersion;
        try {
            localVersion = new VersionInfo(this, getLocalAdbVersion());
        } catch (Exception e) {
            errorMsg = "local machine adb version is not available";
            _log.error(errorMsg, e);
            throw new InternalException(null, errorMsg, InternalException.OPERATION_FAILURE);
        }
        try {
            deviceVersion = new VersionInfo(this, getRemoteAdbVersion(aAgent));
        } catch (Exception e) {
            errorMsg = "Remote machine adb version is not available";
            _log.error(errorMsg, e);
            throw new InternalException(null, errorMsg, InternalException.OPERATION_FAILURE);
        }
        if (!localVersion.equals(deviceVersion)) {
            errorMsg = String.format("Mismatch ADB versions." +
                    "Local machine ADB [%s] " +
                    "Remote machine ADB [%s]", localVersion, deviceVersion);
            throw new InternalException(null, errorMsg, InternalException.OPERATION_FAILURE);
        }
    }


    /**
     * Start remote debug on a cloud device.
     * In APPIUM mode the device is closed while it is debugged.
     *
     * @param aDevice - device to debug
     * @param aMode   - debug mode
     */
    public synchronized void startDebug(Device aDevice, DebugMode aMode) {
        // Checks run in order: null device, support, same device already debugged, another device
        // already debugged, then device readiness; each failure throws a USER_INPUT_ERROR before
        // any state changes.
        if (aDevice == null) {
            throw new InternalException(null, "Device wasn't set", InternalException.USER_INPUT_ERROR);
        }
        _log.info(String.format("Adding device[%s] for remote debug", aDevice.getDeviceInfo().getSerialNumber()));
        if (!isSupport(aDevice)) {
            throw new InternalException(null, "Debug is supported only on a cloud android device", InternalException.USER_INPUT_ERROR);
        }
        if (isDeviceDebugged(aDevice)) {
            throw new InternalException(null, "This device is already under debug", InternalException.USER_INPUT_ERROR);
        }
        if (device != null) {
            String activeName = device.getDeviceInfo().getName();
            throw new InternalException(null, String.format("%s is currently under debug. It's debugging must be stopped before starting debug on another device.", activeName, activeName), InternalException.USER_INPUT_ERROR);
        }
        if (!isDeviceReady(aDevice)) {
            throw new InternalException(null, String.format("Cannot start debug on device which is %s", aDevice.getState()), InternalException.USER_INPUT_ERROR);
        }

        // The agent is looked up by the device's unique id; when it is not found it is refreshed
        // once and looked up again, and a refresh failure is wrapped as OPERATION_FAILURE.
        CloudAgentClient agent = AgentRegistry.getInstance().findAgent(aDevice.getDeviceInfo().getUniqueId());
        if (agent == null) {
            try {
                AgentRegistry.getInstance().refreshAgent(aDevice.getDeviceInfo().getUniqueId(), aDevice.getDeviceInfo().isAgentSecured());
                agent = AgentRegistry.getInstance().findAgent(aDevice.getDeviceInfo().getUniqueId());
            } catch (Exception e) {
                _log.error(e.getMessage(), e);
                throw new InternalException(e.getCause(), "Unable to reach the device host machine of the device", InternalException.OPERATION_FAILURE);
            }

        }

        // Versions are compared before anything local changes, so a mismatch leaves the local adb
        // bridge and server untouched.
        if (aDevice.getDeviceInfo().getDeviceType() == DeviceType.ANDROID) {
            checkAdbVersions(agent);
        }

        try {
            if (aDevice.getDeviceInfo().getDeviceType() == DeviceType.ANDROID) {
                // The local bridge is turned off and the local adb server killed (through
                // kill-server on OSX, otherwise by killing adb.exe tasks) so the forwarder can use
                // the adb server port.
                DeviceBridgeManager.getInstance().disableLocalBridge();
                // kill local adb server
                if (OperatingSystemUtil.isOsx()) {
                    new ProcessBuilder(StudioConfiguration.getInstance2().getAdbPath(), "kill-server")
                            .directory(null)
                            .start();
                } else {
                    AppUtils.killAllTasks("adb.exe");
                }
                adbPort = agent.getAgentManagementService().getAndroidPort();
                String[] adbParams = aDevice.getDeviceInfo().getUniqueId().split(":");
                String host = adbParams[0];
                // Throws if the unique id has no numeric part after the colon; the outer catch
                // then re-enables the local bridge.
                Integer port = Integer.parseInt(adbParams[1]);

                forwarder = new Forwarder(FORWARDER_NAME, ADB_SERVER_PORT, host, port, adbPort);
            } else if (aDevice.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP) {
                String host = aDevice.getDeviceInfo().getUniqueId().split(":")[0];
                int port = Integer.valueOf(aDevice.getDeviceInfo().getUniqueId().split(":")[1]);
                IosDevicesService service = AgentManagementClientFactory.createIosService(host, port, 30000, aDevice.getDeviceInfo().isAgentSecured());
                // A failed start is retried once after asking the agent to stop its debug service;
                // a second failure shows a dialog and returns without starting a session.
                if (!service.startIosDebugServer()) {
                    stopIosService(aDevice);
                    if (!service.startIosDebugServer()) {
                        new MessageDialog().showMessage("Could not start debug service on agent.\n" +
                                        "Please consult your project admin"
                                , "Could not start iOS debug");
                        return;
                    }
                }
                forwarder = new BaseForwarder(FORWARDER_NAME, new AFUNIXSocketAddress(new File("/var/run/usbmuxd")), new InetSocketAddress(host, port), aDevice.getDeviceInfo().getSerialNumber(), port, aDevice.getDeviceInfo().isAgentSecured(), "ios");
            }
        } catch (Exception e) {
            if (aDevice.getDeviceInfo().getDeviceType() == DeviceType.ANDROID) {
                try {
                    DeviceBridgeManager.getInstance().enableLocalBridge();
                } catch (Exception ex) {
                    _log.warn("remote debug failed to enable local adb", ex);
                }
            }
            _log.error("Remote debug failed to disable local adb");
            throw new InternalException(e.getCause(), "failed to disable local adb", InternalException.OPERATION_FAILURE);
        }
        // The local adb server is killed a second time after the forwarder is built and before it
        // runs; here a failure is only logged.
        if (aDevice.getDeviceInfo().getDeviceType() == DeviceType.ANDROID) {
            if (OperatingSystemUtil.isOsx()) {
                try {
                    Process p = new ProcessBuilder(StudioConfiguration.getInstance2().getAdbPath(), "kill-server")
                            .directory(null)
                            .start();
                } catch (IOException io) {
                    _log.error("Failed to execute kill-server");
                }
            } else {
                AppUtils.killAllTasks("adb.exe");
            }
        }

        try {
            // For iOS, a ForwarderMonitor thread named after the serial number is started for the
            // device once the forwarder runs.
            forwarder.run();
            if (aDevice.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP) {
                ForwarderMonitor monitor = new ForwarderMonitor(this, "IOSForwarderMonitor: " + aDevice.getDeviceInfo().getSerialNumber(), aDevice);
                monitor.start();
            }
            device = aDevice;
            debugMode = aMode;
        } catch (AccessDeniedException e) {
            if (e instanceof AccessDeniedException) {
                new MessageDialog().showMessage("iOS remote debugging is enabled only with elevated permissions please run Manual as root.", "Access denied");
            }
            if (device != null && device.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP) {
                stopIosService(aDevice);
            }
            stopDebug();
            _log.error(e.getMessage(), e);
            return;
        } catch (ConnectException e) {
            if (aDevice.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP) {
                new MessageDialog().reportError("<html>Could not connect to iOS debug daemon, please consult documentation<br>" +
                        "<a href='https://docs.vendor.example/ios-remote-debugging'>https://docs.vendor.example/ios-remote-debugging</a></html>", "Could not connect to ios debug daemon");
            }
            stopDebug();
            notifyStopped(aDevice, aMode);
            return;
        } catch (IOException e) {
            stopDebug();
            notifyStopped(aDevice, aMode);
            return;
        } catch (Exception e) {
            notifyStopped(aDevice, aMode);
            String errorMsg = "ADB port is currently in use. ";
            if (forwarder != null && forwarder.getChannels().size() == 0) {
                errorMsg += " Please close all programs which uses it and try again.";
            }
            _log.error(errorMsg, e);
            stopDebug();
            throw new InternalException(e.getCause(), errorMsg, InternalException.OPERATION_FAILURE);
        }
        // Reached only when the forwarder runs; APPIUM mode closes the device for the session, and
        // stopDebug reopens it.
        registerStatusListener();
        if (aMode == DebugMode.APPIUM) {
            aDevice.closeDevice();
        }
        notifyStarted(aDevice, aMode);
    }

    private void stopIosService(Device aDevice) {
        // Same host:port parsing and 30 second timeout as in stopDebug; the result of the stop
        // call is ignored.
        AgentManagementClientFactory.createIosService(aDevice.getDeviceInfo().getUniqueId().split(":")[0],
                Integer.valueOf(aDevice.getDeviceInfo().getUniqueId().split(":")[1]), 30000, aDevice.getDeviceInfo().isAgentSecured()).stopIosDebugService();
    }

    public void addListener(RemoteDebugCallback aListener) {
        // No check for duplicates, so a callback added twice is notified twice.
        if (listeners != null) {
            listeners.add(aListener);
        }
    }

    public void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }

    private void notifyStarted(Device aDevice, DebugMode aMode) {
        if (listeners == null) {
            return;
        }
        // Each callback runs in its own try block, so one failing callback neither stops the
        // others nor the caller.
        for (RemoteDebugCallback listener : listeners) {
            try {
                listener.onDeviceStarted(aDevice, aMode);
            } catch (Exception e) {
                _log.warn("Remote Debug failed to notify onStarted");
            }
        }
    }

    private void notifyStopped(Device aDevice, DebugMode aMode) {
        if (listeners == null) {
            return;
        }
        for (RemoteDebugCallback listener : listeners) {
            try {
                listener.onDeviceStopped(aDevice, aMode);
            } catch (Exception e) {
                _log.warn("Remote Debug failed to notify onStarted");
            }
        }
    }

    public boolean isInMode(DebugMode aMode) {
        // True only for an exact match with a non-null mode; while idle, isInMode(DebugMode.NON)
        // is true.
        return debugMode != null && aMode != null && debugMode == aMode;
    }
}
