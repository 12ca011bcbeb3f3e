package com.torlelin.ios.simulator;

import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.AppStateNotification;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.CommandRunner;
import com.torlelin.utils.FileUtils;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Singleton facade that checks simulator support, then hands work to the simulator, app, runner
 * and service delegates while tracking boot state per serial number.
 */
public final class IosSimulatorControl implements AppManager, AutomationLauncher, SimulatorManager, ServiceProcessProvider {
    private static final Logger log = Logger.getLogger(IosSimulatorControl.class);
    static final String simulatorDevicesPath = System.getProperty("user.home") +
            "/Library/Developer/CoreSimulator/Devices/";
    private static final String springBoardBundleId = "com.apple.SpringBoard";
    private static String xcodePath;

    private Boolean simulatorSupported = null;
    private String supportError = null;
    private Map<String, RunnerProcess> xcTestProcesses = new HashMap<>();
    private Map<String, FrontmostAppMonitor> frontmostMonitors = new HashMap<>();
    /**
     * Static and concurrent so that every caller shares one status object per serial, which is
     * also the lock that serializes boot and shutdown.
     */
    private static Map<String, SimulatorStatus> simulatorStates = new ConcurrentHashMap<>();

    private static String tempResourcesDir;

    private SimulatorManager simulatorSupport;
    private AppManager appManager;
    private AutomationLauncher xcTestRunner;
    private ServiceProcessProvider appService;

    private static IosSimulatorControl instance;

    /**
     * Each call builds a fresh provider, so the result is not cached in the singleton.
     */
    public synchronized static Pair<Boolean, String> checkSimulatorSupport() {
        return new ProductType().checkEnvironment();
    }

    public synchronized static IosSimulatorControl getInstance() {
        if (instance == null) {
            instance = new IosSimulatorControl();
            instance.simulatorSupport = new FbsimctlSimulatorController();
            instance.appManager = new SimulatorApplicationManager();
            instance.xcTestRunner = new PaltielXRunner();
            instance.appService = new SimulatorServiceManager();
        }
        // Support is checked again on every call until it succeeds once; a failed check throws, so
        // no caller gets an unverified instance.
        if (instance.simulatorSupported != Boolean.TRUE)
            instance.verifySupport();
        return instance;
    }

    synchronized static String prepareResources() {
        // Resources are unpacked once per JVM; later calls reuse the same temp directory, which
        // the shutdown hook deletes.
        if (tempResourcesDir == null) {
            File simplxZip = new File("bin/native/simplx.zip");
            File tempDir = Files.createTempDir();
            log.info("Preparing simulator resources in temp dir " + tempDir.getAbsolutePath());
            log.info("Unzipping simplx.zip from " + simplxZip.getAbsolutePath());
            FileUtils.unzip(simplxZip, tempDir, true);
            try {
               File fbsimctlZip = Paths.get("bin", "native", "fbsimctl.zip").toFile();
                        if(!fbsimctlZip.exists()){
                            String errMsg = "fbsimctl library is missing!";
                            log.error(errMsg);
                            throw new InternalException(null, errMsg,
                                    InternalException.UNKNOWN);
                        }

                log.info("Unzipping " + fbsimctlZip.getAbsolutePath());
                FileUtils.unzip(fbsimctlZip, tempDir, true);
                // fbsimctl is run from this directory by relative path, so it has to be
                // executable.
                CommandRunner.runMacCommand(String.format("chmod +x %s/fbsimctl", tempDir));
            } catch (Exception e) {
                throw new InternalException(e, "Error: could not prepare simulator resources.",
                        InternalException.INTERNAL_ERROR);
            }
            tempResourcesDir = tempDir.getAbsolutePath();
        }
        return tempResourcesDir;
    }

    private IosSimulatorControl() {
        // The hook runs at JVM exit and shuts down every simulator that has an entry in
        // xcTestProcesses, including the null placeholders added at boot.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("Cleaning up Simulator resources before exiting");

            // Shutdown all simulators that have a tracked runner entry
            new HashMap<>(xcTestProcesses).forEach((serial, process) -> {
                try {
                    log.info("Shutting down simulator " + serial);
                    // isSupported performs the shutdown in this class.
                    isSupported(getSimulatorBySerial(serial));
                } catch (Exception e) {
                    log.error("Could not shutdown simulator: " + serial, e);
                }
            });

            // Delete temp directory
            if (tempResourcesDir != null) {
                log.info("Deleting temp dir " + tempResourcesDir);
                try {
                    org.apache.commons.io.FileUtils.deleteDirectory(new File(tempResourcesDir));
                } catch (IOException e) {
                    log.error("Could not delete temp dir: " + tempResourcesDir, e);
                }
            }
        }));
    }

    /**
     * Precondition for simulator operations: checkEnvironment must have run and reported success.
     */
    private void ensureVerified() {
        if (simulatorSupported == null)
            throw new InternalException(null, "You must verify simulator support before interacting with Simulators.",
                    InternalException.INTERNAL_ERROR);
        else if (!simulatorSupported)
            throw new InternalException(null, supportError, InternalException.OPERATION_FAILURE);
    }

    final void verifySupport() {
        checkEnvironment();
        if (supportError != null)
            throw new InternalException(null, supportError, InternalException.OPERATION_FAILURE);
    }

    @Override
    public final Pair<Boolean, String> checkEnvironment() {
        Pair<Boolean, String> result = simulatorSupport.checkEnvironment();
        // The support error is only set on failure and is never cleared, so verifySupport keeps
        // throwing once a failure has been recorded.
        simulatorSupported = result.getKey();
        log.debug(result.getValue());
        if (!simulatorSupported)
            supportError = "iOS Simulator support error: " + result.getValue();
        return result;
    }

    @Override
    public List<ServiceProcess> listServices(Simulator simulator, Map options) {
        if (!getSimulatorBySerial(simulator.getSerialNumber()).status.equals("Booted"))
            throw new IllegalStateException("Simulator must be booted.");
        return appService.listServices(simulator, options);
    }

    @Override
    public Map<String, String> getServiceAttributes(ServiceProcess serviceProcess) {
        return appService.getServiceAttributes(serviceProcess);
    }

    @Override
    public AppInfo installApp(Simulator simulator, File appPath, Map options) {
        return appManager.installApp(simulator, appPath, options);
    }

    @Override
    public int launchApp(Simulator simulator, String bundleId, Map options) {
        return appManager.launchApp(simulator, bundleId, options);
    }

    @Override
    public void terminateApp(Simulator simulator, String bundleId, Map options) {
        appManager.terminateApp(simulator, bundleId, options);
    }

    @Override
    public void killApp(Simulator simulator, String bundleId, Map options) {
        appManager.killApp(simulator, bundleId, options);
    }

    @Override
    public List<AppInfo> listApps(Simulator simulator, Map options) {
        return appManager.listApps(simulator, options);
    }

    @Override
    public String getSdkPath() {
        return simulatorSupport.getSdkPath();
    }

    @Override
    public String getDeveloperPath() {
        return simulatorSupport.getDeveloperPath();
    }

    @Override
    public boolean isXcodeInstalled() {
        return simulatorSupport.isXcodeInstalled();
    }

    @Override
    public List<Simulator> getSimulators() {
        ensureVerified();
        return simulatorSupport.getSimulators();
    }

    public Simulator getSimulator(String serialNumber) {
        return getSimulatorBySerial(serialNumber);
    }

    @Override
    public boolean applySettings(Simulator simulator, Map<String, String> settings, boolean isDirectLaunch) {
        ensureVerified();
        // putIfAbsent followed by get makes all threads share the same status object for a serial,
        // which is then used as the lock.
        simulatorStates.putIfAbsent(simulator.getSerialNumber(), new SimulatorStatus(simulator));
        SimulatorStatus simulatorStatus = simulatorStates.get(simulator.getSerialNumber());

        // Serialize control of each simulator
        synchronized (simulatorStatus) {
            return bootSimulator(simulator, simulatorStatus, isDirectLaunch);
        }
    }

    @SneakyThrows
    private boolean bootSimulator(Simulator simulator, SimulatorStatus simulatorStatus, boolean isDirectLaunch) {
        // Only a simulator whose status is shutdown gets booted; any other state returns false
        // without doing anything.
        if (!simulatorStatus.isShutdown()) {
            log.trace("iOS simulator - won't boot simulator - current simulator state: " + simulatorStatus);
            return false;
        }

        List<Simulator> runningSimulators = getSimulators().stream()
                .filter(sim -> !sim.status.equals("Shutdown"))
                .collect(Collectors.toList());
        if (runningSimulators.stream().anyMatch(sim -> sim.getSerialNumber().equals(simulator.getSerialNumber())))
            return false;
        // With Xcode installed, only one simulator may be running at a time.
        if (isXcodeInstalled() && !runningSimulators.isEmpty())
            throw new IllegalStateException("Another simulator[s]: " + runningSimulators + " already booted.");
        if(!xcTestProcesses.containsKey(simulator.getSerialNumber()))
            xcTestProcesses.put(simulator.getSerialNumber(), null);

        prepareResources();
        simulatorStatus.setBooting();
        try {
            simulatorSupport.applySettings(simulator, Collections.emptyMap(), isDirectLaunch);
            // Waiting for the SpringBoard to start
            long maxTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
            while (!CommandRunner.runMacCommand("ps -o command= $(ps -e -o ppid -o command | grep \"[S]pringBoard\" | awk '{print $1}')").contains(simulator.getSerialNumber())) {
                if (maxTime < System.currentTimeMillis())
                    throw new TimeoutException("Timed out. SpringBoard process is not found.");
            }
            // The frontmost-app monitor is only started after SpringBoard is running, because it
            // injects into the SpringBoard service.
            frontmostMonitors.put(simulator.getSerialNumber(), startFrontmostMonitor(simulator));
            simulatorStatus.setBooted();
            return true;
        } catch (Exception e){
            log.error("Error encountered during simulator boot - simulator state is UNKNOWN", e);
            // On failure the status is set to unknown, so later boot or shutdown calls are refused
            // until the state changes.
            simulatorStatus.setUnknown();
            throw e;
        }
    }

    @Override
    public boolean isSupported(Simulator simulator) {
        ensureVerified();

        simulatorStates.putIfAbsent(simulator.getSerialNumber(), new SimulatorStatus(simulator));
        SimulatorStatus simulatorStatus = simulatorStates.get(simulator.getSerialNumber());

        synchronized (simulatorStatus) {
            return shutdownSimulator(simulator, simulatorStatus);
        }
    }

    /**
     * Closes the runner and the monitor, then asks fbsimctl to shut down; this returns whether the
     * simulator was seen running.
     */
    private boolean shutdownSimulator(Simulator simulator, SimulatorStatus simulatorStatus) {
        if (!simulatorStatus.isBooted()) {
            log.trace("iOS simulator - won't shutdown simulator - current simulator state: " + simulatorStatus);
            return false;
        }

        List<Simulator> booted = getSimulators().stream()
                .filter(sim -> !sim.status.equals("Shutdown"))
                .collect(Collectors.toList());
        boolean isBooted = booted.stream().anyMatch(sim -> sim.getSerialNumber().equals(simulator.getSerialNumber()));
        try {
            if (isBooted) {
                simulatorStatus.setShuttingDown();
                // canLaunch closes and removes this serial's runner process.
                canLaunch(simulator);
                Optional.ofNullable(frontmostMonitors.remove(simulator.getSerialNumber()))
                        .ifPresent(FrontmostAppMonitor::close);

                isBooted = simulatorSupport.isSupported(simulator);
            }

            // Kill the Simulator app only when Xcode is installed or this is the last running simulator
            if (isXcodeInstalled() || booted.stream().allMatch(sim -> sim.getSerialNumber().equals(simulator.getSerialNumber()))) {
                CommandRunner.runMacCommand("killall Simulator");
            }

            simulatorStatus.setShutdown();
            return isBooted;
        } catch (Exception e){
            log.error("Error encountered during simulator shutdown - simulator state is UNKNOWN", e);
            simulatorStatus.setUnknown();
            throw e;
        }
    }

    @Override
    public RunnerProcess launch(Simulator simulator, long timeout, int exitCode, int port, int interruptCode) {
        ensureVerified();
        // The xcodebuild command is already running for this simulator
        if (xcTestProcesses.get(simulator.getSerialNumber()) != null) {
            log.warn("xcodebuild process is already running for " + simulator);
            return null;
        }
        if (!getSimulatorBySerial(simulator.getSerialNumber()).status.equals("Booted"))
            throw new IllegalStateException("Simulator is not booted!");
        RunnerProcess RunnerProcess = xcTestRunner.launch(simulator, timeout, exitCode, port, interruptCode);
        xcTestProcesses.put(simulator.getSerialNumber(), RunnerProcess);
        return RunnerProcess;
    }

    @Override
    public boolean canLaunch(Simulator simulator) {
        Optional.ofNullable(xcTestProcesses.remove(simulator.getSerialNumber())).ifPresent(RunnerProcess::close);
        return true;
    }

    public void addFrontmostListener(Simulator simulator, Consumer<AppStateNotification> listener) {
        // Throws NullPointerException if the simulator was not booted through this class, because
        // no monitor exists.
        frontmostMonitors.get(simulator.getSerialNumber()).addListener(listener);
    }

    public void removeFrontmostListener(Simulator simulator, Consumer<AppStateNotification> listener) {
        frontmostMonitors.get(simulator.getSerialNumber()).removeListener(listener);
    }

    /**
     * The timeout and unit are not used; this returns the latest value, or null when there is no
     * monitor.
     */
    public AppStateNotification pollFrontmostApp(Simulator simulator, long timeout, TimeUnit unit) {
        return Optional.ofNullable(frontmostMonitors.get(simulator.getSerialNumber()))
                .map(FrontmostAppMonitor::getFrontmostApp)
                .orElse(null);
    }

    private FrontmostAppMonitor startFrontmostMonitor(Simulator simulator) {
        File notificationFile = new File(prepareResources(), simulator.getSerialNumber() + "_frontmost");
        String path = notificationFile.getAbsolutePath();
        log.debug("Starting notification service to file: " + path);
        // Any earlier monitor for the serial is closed before its notification file is recreated.
        Optional.ofNullable(frontmostMonitors.get(simulator.getSerialNumber())).ifPresent(FrontmostAppMonitor::close);
        try {
            notificationFile.getParentFile().mkdirs();
            notificationFile.delete();
            notificationFile.createNewFile();
        } catch (Exception e) {
            log.debug(String.format("Creating / re-writing file %s has thrown an exception", path), e);
        }
        FrontmostAppMonitor monitor = new FrontmostAppMonitor(simulator.getSerialNumber(), path);
        // Restarts SpringBoard under launchd debug with the hook dylib injected and the
        // notification file path passed in its environment.
        runLaunchctlWithEnv(simulator, "system", springBoardBundleId,
                new File("bin/native/SBHookServices.dylib").getAbsolutePath(),
                new FrontmostEnvironment(this, path));

        return monitor;
    }

    private void runLaunchctlWithEnv(Simulator simulator, String domain, String service,
                                     String lib, Map<String, String> env) {
        StringBuilder environment = new StringBuilder();
        env.entrySet().forEach(entry -> environment.append(entry.getKey()).append("=").append(entry.getValue())
                .append(" "));
        // Environment entries are joined with spaces and are not quoted, so values that contain
        // spaces split into separate arguments.
        CommandRunner.runMacCommand(String.format("xcrun simctl spawn %s launchctl debug %s/%s " +
                        "--environment %s %s",
                simulator.getSerialNumber(), domain, service, "DYLD_INSERT_LIBRARIES=" + lib, environment));
        CommandRunner.runMacCommand(String.format("xcrun simctl spawn %s launchctl stop %s",
                simulator.getSerialNumber(), service));
    }

    /**
     * The path is cached after the first lookup; a change made later with xcode-select is not
     * picked up.
     */
    static String getXcodePath() {
        if (xcodePath == null)
            xcodePath = CommandRunner.runMacCommand("xcode-select -p").trim();
        return xcodePath;
    }

    /** The application is still launching or terminating, so its state can't be told yet. */
    public static class ApplicationStateTimeoutException extends RuntimeException {
        public ApplicationStateTimeoutException(String message) {
            super(message);
        }
    }

    public static boolean isUuid(String uuid) {
        // Hex digits are not enforced; any letters are accepted in the 8-4-4-4-12 pattern.
        return uuid.matches("^[\\da-zA-Z]{8}-[\\da-zA-Z]{4}-[\\da-zA-Z]{4}-[\\da-zA-Z]{4}-[\\da-zA-Z]{12}$");
    }

}
