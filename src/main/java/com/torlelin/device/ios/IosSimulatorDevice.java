/*
 * Adapts one iOS simulator to the device interface. It is built from a Simulator record and
 * delegates app install, listing, termination, killing and booted-status lookups to the
 * IosSimulatorControl held by the DeviceManager singleton. resetState lazily builds and
 * initializes an IosSimulatorInjector, wires it into the screen, then moves the status to Open or
 * Ready; rebootDevice goes Offline, closes connections and runs resetState again. Many status
 * queries return fixed values, and the touch, audio, monitoring and session methods throw
 * UnsupportedOperationException. The click interval is a static value shared by every instance.
 */
package com.torlelin.device.ios;

import com.torlelin.device.AppInfoKey;
import com.torlelin.device.AppLaunchInfo;
import com.torlelin.device.Architecture;
import com.torlelin.device.DeviceFactoryRegistry;
import com.torlelin.device.DeviceFeature;
import com.torlelin.device.DeviceIconResolver;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.IosDevice;
import com.torlelin.image.agent.appiphone.simulator.IosSimulatorInjector;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.ios.simulator.Simulator;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.ThreadUtils;

import java.awt.Point;
import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class IosSimulatorDevice extends IosDevice {
    protected static Logger _log = Logger.getLogger((Class<?>) IosSimulatorDevice.class);
    /**
     * Simulator record given at construction. Its name, serial number, alias and version seed the
     * device info, and its clients list drives application lookup and the architecture check.
     */
    private final Simulator simulator;
    /**
     * Static, so a value loaded by any instance applies to all; the default is 750.
     * waitForClickInterval uses it only as an on/off switch and measures the actual wait against
     * the inherited clickTimeInterval.
     */
    private static long clickIntervalMs = 750;

    /**
     * Marks the device as an emulator on host usb and registers an unsupported-location handler
     * for the LOCATION feature, then records the simulator and its version.
     */
    public IosSimulatorDevice(Simulator simulatorInfo) {
        super(new DeviceInfo(simulatorInfo.name, simulatorInfo.getSerialNumber(), DeviceType.IOS_APP).setEmulator(true).setHost("usb").setIosDevice(DeviceModel.convert(simulatorInfo.alias)));
        registerFeature(DeviceFeature.LOCATION, new UnsupportedLocationDevice(this));
        _log.info("Create simulator device with info: " + simulatorInfo);
        this.simulator = simulatorInfo;
        setVersion(simulatorInfo.version);
    }

    /**
     * Looked up from the DeviceManager singleton on every call rather than kept in a field.
     */
    private IosSimulatorControl getSimulatorControl() {
        return DeviceManager.getInstance().getSimulatorControl();
    }

    public Simulator getSimulator() {
        return this.simulator;
    }

    /**
     * Synchronized and idempotent: while an injector exists and is not closed, it returns at once.
     * Otherwise it builds a new injector and initializes it with the configured timeout in
     * milliseconds. It attaches the injector to the screen when one exists, and only then stores
     * it, reloads the click interval and updates the status.
     */
    @Override
    public synchronized void resetState() {
        if (null != this.injector && !this.injector.closed()) {
            _log.trace("iOS simulator - injector already initialized");
            return;
        }
        _log.debug("iOS simulator - init injector");
        boolean showNativeUi = StudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.IOS_SIMULATOR_SHOW_NATIVE_UI);
        _log.debug("Show native simulator ui flag is: " + showNativeUi);
        // The last argument is the inverse of the show-native-UI setting, so the native simulator
        // window stays hidden unless that property is true.
        IosSimulatorInjector newInjector = new IosSimulatorInjector(this, this.simulator, !showNativeUi);
        try {
            int intValue = StudioConfiguration.getInstance().getIntegerProperty(ProjectProperty.IOS_SIMULATOR_INIT_TIMEOUT_INTERVAL);
            _log.debug("Simulator injector init with timeout of " + intValue + "[ms]");
            newInjector.init(intValue);
        } catch (Exception e) {
            String message = "Failed to init simulator injector: " + e.getMessage() + ", try removing and adding the simulator again";
            _log.error(message, e);
            // On failure the injector field keeps its previous value, so a later call tries again;
            // the error is rethrown as an InternalException with the UNKNOWN code.
            throw new InternalException(e, message, InternalException.UNKNOWN);
        }
        if (getDeviceState() != null && getDeviceState().getScreen() != null) {
            _log.debug("iOS simulator - set injector in UI port");
            getDeviceState().getScreen().setInjector(getImageAgent(), this);
        }
        // Assigned only after init succeeds, so the early-return check at the top never sees an
        // injector whose init failed.
        this.injector = newInjector;
        loadClickTimeInterval();
        updateDeviceState();
        _log.debug("iOS simulator - injector initialization finished!");
    }

    /**
     * Open when isUsable reports true, Ready otherwise; it runs after the injector is in place.
     */
    private void updateDeviceState() {
        if (isUsable()) {
            setDeviceState(DeviceStatus.Open);
        } else {
            setDeviceState(DeviceStatus.Ready);
        }
    }

    /**
     * URLs are rejected as user input errors. A directory path is installed as given, while any
     * other path is resolved through ApplicationManager against the simulator's clients, and no
     * match is a user input error. Install runs with empty options, and the launch info carries
     * the code signature as version and the bundle ID as package name. Any install failure becomes
     * an OPERATION_FAILURE.
     */
    @Override
    public AppLaunchInfo launchApp(String applicationPath, boolean sign) {
        if (FileUtils.isUrl(applicationPath)) {
            throw new InternalException(null, "Failed to install application: " + applicationPath + ". URL is not supported.", InternalException.USER_INPUT_ERROR);
        }
        // The empty varargs array makes this the same as Paths.get(applicationPath).
        File file = Paths.get(applicationPath, new String[0]).toFile();
        _log.debug("iOS Simulators - Install application on simulator " + this.simulator.getSerialNumber() + ", application path: " + applicationPath);
        File applicationFile;
        if (file.isDirectory()) {
            applicationFile = file;
        } else {
            // The Optional chain turns both a missing application and an application without a
            // file into null for the check below.
            applicationFile = Optional.ofNullable(ApplicationManager.getInstance().findApplicationForDevices(applicationPath, this.simulator.clients)).map(application -> {
                return application.getFile();
            }).orElse(null);
        }
        if (null == applicationFile) {
            throw new InternalException(null, "Failed to install application: " + applicationPath + ", application not found", InternalException.USER_INPUT_ERROR);
        }
        _log.debug("iOS Simulator - install application - " + applicationFile);
        try {
            AppInfo appInfo = getSimulatorControl().installApp(this.simulator, applicationFile, Collections.emptyMap());
            return new AppLaunchInfo().setVersion(appInfo.getCodeSignature()).setPackageName(appInfo.getBundleId());
        } catch (Exception ex) {
            String message = "iOS Simulator - failed to install application";
            _log.error("iOS Simulator - failed to install application  " + ex.getMessage());
            throw new InternalException(ex, "iOS Simulator - failed to install application", InternalException.OPERATION_FAILURE);
        }
    }

    /**
     * Passes inSystem under the LIST_SYSTEM_APPLICATIONS option and maps each returned app to its
     * bundle ID; any failure from the control is rethrown as an OPERATION_FAILURE.
     */
    @Override
    public List<String> listInstalledApplications(boolean inSystem) {
        _log.debug("iOS Simulators - get installed application  list from simulator " + this.simulator.getSerialNumber());
        Map img3options = new HashMap();
        img3options.put("LIST_SYSTEM_APPLICATIONS", Boolean.valueOf(inSystem));
        try {
            List<AppInfo> apps = getSimulatorControl().listApps(this.simulator, img3options);
            return (List) apps.stream().map(appInfo -> {
                return appInfo.getBundleId();
            }).collect(Collectors.toList());
        } catch (Exception ex) {
            String message = "iOS Simulator - failed to install application";
            _log.error("iOS Simulator - failed to install application  " + ex.getMessage());
            throw new InternalException(ex, "iOS Simulator - failed to install application", InternalException.OPERATION_FAILURE);
        }
    }

    /**
     * Reads simulator.click.time.interval. A missing or empty value keeps the current setting, and
     * a non-number is logged and also keeps it, because parsing throws before the assignment. Zero
     * or a negative value turns the click wait off.
     */
    public static void loadClickTimeInterval() {
        try {
            String intervalProperty = StudioConfiguration.getInstance().getProperty("simulator.click.time.interval");
            if (intervalProperty != null && !intervalProperty.isEmpty()) {
                clickIntervalMs = Long.parseLong(intervalProperty);
                if (clickIntervalMs > 0) {
                    _log.warn("simulator.click.time.interval was set to: " + clickIntervalMs);
                }
            }
        } catch (Exception e) {
            _log.error("Failed to parse simulator.click.time.interval", e);
        }
    }

    /**
     * Sleeps for the rest of clickTimeInterval since lastActionTime. Example: with
     * clickTimeInterval 750 and the last action 300 ms ago it sleeps 450 ms; at 800 ms ago it does
     * not sleep.
     */
    @Override
    public void waitForClickInterval() {
        if (clickIntervalMs > 0) {
            long timeFromLastClick = System.currentTimeMillis() - this.lastActionTime;
            if (timeFromLastClick < this.clickTimeInterval) {
                long sleepTime = this.clickTimeInterval - timeFromLastClick;
                ThreadUtils.sleep(sleepTime);
                _log.warn("Sleeping before click: " + sleepTime);
            }
        }
    }

    /**
     * Calls terminateApp on the control with the bundle ID and empty options. It returns true on
     * success and otherwise throws an OPERATION_FAILURE, so false is never returned.
     */
    @Override
    public boolean uninstallApp(String packageName, boolean isSystemApp) {
        _log.debug("iOS Simulators - uninstall application from simulator " + this.simulator.getSerialNumber() + ", bundle ID: " + packageName);
        try {
            getSimulatorControl().terminateApp(this.simulator, packageName, Collections.emptyMap());
            return true;
        } catch (Exception ex) {
            String message = "iOS simulator - failed to uninstall application " + packageName + " from simulator " + this.simulator.getSerialNumber();
            _log.error(message + ", " + ex.getMessage());
            throw new InternalException(ex, message, InternalException.OPERATION_FAILURE);
        }
    }

    /**
     * Same pattern as uninstallApp but calls killApp: true on success, an OPERATION_FAILURE
     * exception otherwise.
     */
    @Override
    public boolean applicationClose(String appBundle) {
        _log.debug("iOS Simulators - close application on simulator " + this.simulator.getSerialNumber() + ", bundle ID: " + appBundle);
        try {
            getSimulatorControl().killApp(this.simulator, appBundle, Collections.emptyMap());
            return true;
        } catch (Exception ex) {
            String message = "iOS simulator - failed to close application " + appBundle + " from simulator " + this.simulator.getSerialNumber();
            _log.error(message + ", " + ex.getMessage());
            throw new InternalException(ex, message, InternalException.OPERATION_FAILURE);
        }
    }

    /**
     * True when at least one of the simulator's clients is in the given set, so a single match is
     * enough; a null or empty set gives false.
     */
    @Override
    public boolean supportsAll(Set<Architecture> abins) {
        if (abins != null) {
            return this.simulator.clients.stream().filter(x -> {
                return abins.contains(x);
            }).findAny().isPresent();
        }
        return false;
    }

    /**
     * Does nothing for simulators.
     */
    @Override
    public void setMonitorTestState(String msg) {
    }

    /**
     * Resolves an icon path from the device type and the remote flag, with the remaining flags
     * fixed at false, false and true.
     */
    @Override
    public String getDeviceKey() {
        return DeviceIconResolver.getIconPath(getDeviceType(), getDeviceInfo().isRemote(), false, false, true);
    }

    /**
     * Fixed answers for simulators: this method, isProcessing, isActive and isLocked all return
     * true.
     */
    @Override
    public boolean isEmulator() {
        return true;
    }

    /**
     * Always grants the request and logs at error level on each call.
     */
    @Override
    public boolean lockControl(Object obj, boolean read) {
        _log.error("iOS simulator - isManagedDevice always returns true");
        return true;
    }

    @Override
    public void disconnect() {
        _log.error("iOS simulator - disconnect not implemented!");
    }

    /**
     * When the factory for this device is not yet initialized, the screen is initialized and the
     * status set to Open; either way the simulator reports itself connected.
     */
    @Override
    public boolean isConnected() {
        if (!isFactoryInitialized(DeviceFactoryRegistry.getFactoryProvider().getFactory(this))) {
            getDeviceState().initScreen();
            setDeviceState(DeviceStatus.Open);
        }
        return true;
    }

    /**
     * Presses home twice with a 500 ms pause between the presses.
     */
    @Override
    protected boolean unlockScreen() {
        getImageAgent().pressHomeUp();
        ThreadUtils.sleep(500L);
        getImageAgent().pressHomeUp();
        return true;
    }

    @Override
    public boolean isProcessing() {
        _log.warn("iOS simulator - isUsbConnection always returns true");
        return true;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void startMonitor(String msg) {
    }

    public String getMonitorStatus() {
        return "";
    }

    public void setInputStreamCreateTime(long newInputStreamCreateTime) {
    }

    /**
     * Audio is reported as unsupported, in line with the audio methods below throwing.
     */
    @Override
    public boolean isAudioSupported() {
        _log.debug("iOS simulator - audio is not supported");
        return false;
    }

    /**
     * True only when the control lists a simulator with this serial number whose status is booted,
     * ignoring case. A missing simulator or any exception gives false.
     */
    @Override
    public boolean isReady() {
        _log.debug("iOS simulator - isDeviceConnected returns whether simulator is booted");
        try {
            return findSimulatorInfo().map(sim -> {
                return "booted".equalsIgnoreCase(sim.status);
            }).orElse(false).booleanValue();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Matches on the device info's serial number and returns the first hit. If listing the
     * simulators throws, a warning is logged and an empty Optional is returned.
     */
    private Optional<Simulator> findSimulatorInfo() {
        String simulatorId = getDeviceInfo().getSerialNumber();
        try {
            List<Simulator> simulators = getSimulatorControl().getSimulators();
            return simulators.stream().filter(s -> {
                return s.getSerialNumber().equals(simulatorId);
            }).findFirst();
        } catch (Exception ex) {
            _log.warn("Failed to get simulator info for " + simulatorId);
            return Optional.empty();
        }
    }

    /**
     * Returns a one-entry map whose BUNDLE_IDENTIFIER value is taken from the UI automation's
     * getDeviceUdid.
     */
    @Override
    public Map<AppInfoKey, String> getAppInfo() {
        String applicationBundleIdentifier = getImageAgent().getUiAutomation().getDeviceUdid();
        Map<AppInfoKey, String> res = new HashMap<>();
        res.put(AppInfoKey.BUNDLE_IDENTIFIER, applicationBundleIdentifier);
        return res;
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    /**
     * Only logs; debug mode has no effect on a simulator.
     */
    @Override
    public void setDebugMode(boolean enabled) {
        _log.debug("setNonInstrumentedEnabled empty implementation for Simulator device");
    }

    /**
     * Steps run in order: status Offline, closeConnections, the control's isSupported call on this
     * simulator, then resetState to build and initialize a new injector. resetState returns early
     * while an open injector is still present. Any exception is logged and reported as false
     * instead of being thrown.
     */
    @Override
    public boolean rebootDevice(long timeout) {
        IosSimulatorControl simulatorControl = getSimulatorControl();
        try {
            setDeviceState(DeviceStatus.Offline);
            _log.debug("iOS simulator reboot - Start. Closing simulator");
            closeConnections();
            _log.debug("iOS simulator reboot - shutting simulator down");
            simulatorControl.isSupported(this.simulator);
            _log.debug("iOS simulator reboot - initializing injector - will boot simulator and prepare it for UI automation");
            resetState();
            _log.debug("iOS simulator reboot - Ended");
            return true;
        } catch (Exception e) {
            _log.error("iOS simulator reboot failed", (Throwable) e);
            return false;
        }
    }

    /**
     * Closes the image agent first, then its UI automation if one exists and is still alive, and
     * finally calls the control's canLaunch for this simulator. A warning is logged when canLaunch
     * returns false. The first two steps are skipped when the agent is null.
     */
    public void closeConnections() {
        _log.debug("iOS simulator close connections - closing injector");
        Optional.ofNullable(getImageAgent()).ifPresent(agent -> {
            agent.close();
        });
        _log.debug("iOS simulator close connections - closing UI automation");
        Optional.ofNullable(getImageAgent()).map(agent -> {
            return agent.getUiAutomation();
        }).filter(automation -> {
            return automation.isAlive();
        }).ifPresent(automation -> {
            automation.close();
        });
        _log.debug("iOS simulator close connections - closing automation");
        if (!getSimulatorControl().canLaunch(this.simulator)) {
            _log.warn("iOS simulator - didn't close automation for simulator: " + this.simulator);
        } else {
            _log.debug("iOS simulator - automation did close");
        }
    }

    /**
     * Only logs; no session state is set up for a simulator.
     */
    @Override
    public void startSession() {
        _log.debug("iOS simulator - not closed on release");
    }

    /**
     * This method and each one after it through openSessionWithTimeout throws
     * UnsupportedOperationException.
     */
    @Override
    public void startAudioPlay(String res) {
        throw new UnsupportedOperationException("startAudioPlay is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public AppLaunchInfo launchAppWithTimeout(String applicationPath, boolean sign, long timeout) {
        throw new UnsupportedOperationException("install is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    protected void prepareBrowser(boolean x) {
        throw new UnsupportedOperationException("launchSimpleBrowserOnDevice is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void clearDeviceLog() {
        throw new UnsupportedOperationException("clearDeviceLog is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public String getMonitorData(String source) {
        throw new UnsupportedOperationException("getCounterData is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public String formatStatistic(String counter, String value) {
        throw new UnsupportedOperationException("getCounter is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public String getMonitorsSummary() {
        throw new UnsupportedOperationException("getMonitorsSummary is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void setTag(String tag) {
        throw new UnsupportedOperationException("monitoring app is not implemented for iOS Simulator Device");
    }

    @Override
    public DeviceLogger getInputController() {
        throw new UnsupportedOperationException("getDeviceConnectivityMonitor is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    public boolean isDisplayConfigurationSupported() {
        throw new UnsupportedOperationException("isDisplayConfigurationSupported is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public String getLog() {
        throw new UnsupportedOperationException("getLog is not implemented for Ios Simulator, you might use StartLoggingDevice() and StopLoggingDevice()");
    }

    @Override
    public boolean isPlayingAudio() {
        throw new UnsupportedOperationException("isAudioPlaying is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public boolean isRecordingAudio() {
        throw new UnsupportedOperationException("isAudioRecording is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void stopAudioPlay() {
        throw new UnsupportedOperationException("stopAudioPlay is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public String getAudioFile() {
        throw new UnsupportedOperationException("stopAudioRecording is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void startAudioRecording(String fileSuffix) {
        throw new UnsupportedOperationException("startAudioRecording is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void performGesture(int r1, int r2, int r3, int r4, int r5, int r6, int azimuthAngle) {
        throw new UnsupportedOperationException("forceTouch is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void touchDown(int downx, int downy) {
        throw new UnsupportedOperationException("touchDown is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void touchMove(int touchMoveX, int touchMoveY) {
        throw new UnsupportedOperationException("touchMove is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void touchUp(int touchUpX, int touchUpY) {
        throw new UnsupportedOperationException("touchUp is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void touchUp() {
        throw new UnsupportedOperationException("touchUp is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void setCursorPosition(Point point) {
        throw new UnsupportedOperationException("setLastTouchedDownAtPoint is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public Point getCursorPosition() {
        throw new UnsupportedOperationException("getLastTouchedDownAtPoint is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public AppLaunchInfo openSession(String applicationPath, boolean sign, boolean instrument) {
        throw new UnsupportedOperationException("install is not implemented for com.torlelin.device.ios.IosSimulatorDevice((final String applicationPath, final boolean sign, final boolean sign2))");
    }

    @Override
    public AppLaunchInfo openSessionWithTimeout(String applicationPath, boolean sign, boolean instrument, long timeout) {
        throw new UnsupportedOperationException("install is not implemented for com.torlelin.device.ios.IosSimulatorDevice(final String applicationPath, final boolean sign, final boolean sign2, final long id)");
    }

    /**
     * Maps the target port through the simulator's bridge table; when there is no simulator or no
     * mapping, the target is returned unchanged.
     */
    @Override
    public BridgePort transform(BridgePort target) {
        BridgePort resolved = this.simulator == null ? target : this.simulator.getBridge(target);
        return resolved == null ? target : resolved;
    }

    /**
     * Any host is replaced with localhost while a simulator is attached.
     */
    @Override
    protected String resolveHost(String host) {
        return this.simulator == null ? host : "localhost";
    }
}
