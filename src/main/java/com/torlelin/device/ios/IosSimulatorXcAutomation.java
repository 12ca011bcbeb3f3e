/*
 * Drives XC automation on an iOS simulator through the shared simulator control. The constructor
 * looks up the simulator by serial number, calls the inherited init and marks the device alive.
 * restartSession launches the automation runner process and registers a callback that closes this
 * device when that process ends. Commands travel over a socket to a fixed local port. launchApp
 * can add an instrumentation library and port to a non-Apple app's launch environment. It then
 * waits for a frontmost-app notification naming the bundle. close and the termination callback
 * both hold the write side of stateLock.
 */
package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.ios.automation.XcAutomationDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.ios.simulator.RunnerProcess;
import com.torlelin.ios.simulator.Simulator;
import com.torlelin.utils.Lazy;
import com.torlelin.utils.ValueHolder;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class IosSimulatorXcAutomation extends XcAutomationDevice {
    /**
     * Read once at class load from a system property, with a default of 0, and sent as the
     * frequency of every type command. A non-numeric value fails class initialisation.
     */
    public static final int typingFrequency = Integer.parseInt(System.getProperty("typing.frequency.simulator.ios", "0"));
    private static final long LAUNCH_TIMEOUT_MS = 120000L;
    private static final String LAUNCH_ENV_KEY = "launch_env";
    /**
     * Computed by libraryPathSupplier when first requested.
     */
    private static final Lazy<String> instrumentationLibrary = Lazy.of(libraryPathSupplier());

    private final String host;
    private final int automationPort;
    private final Simulator simulatorDevice;
    private RunnerProcess automation;

    public IosSimulatorXcAutomation(DeviceInfo deviceInfo) {
        super(deviceInfo);
        host = "127.0.0.1";
        // Same number as the first port passed to control.launch in restartSession.
        automationPort = 6670;
        simulatorDevice = DeviceManager.getInstance().getSimulatorControl().getSimulator(deviceInfo.getSerialNumber());
        init();
        setAlive(true);
    }

    @Override
    public String getDeviceUdid() {
        // Returns the frontmost app's bundle id by delegating to getCurrentApp.
        return getCurrentApp();
    }

    @Override
    public synchronized String getCurrentApp() {
        try {
            IosSimulatorControl control = DeviceManager.getInstance().getSimulatorControl();
            AppStateNotification appInfo = control.pollFrontmostApp(control.getSimulator(deviceId), 0L, null);
            // When the poll yields null, the test runner bundle id is used.
            String bundleId = (null == appInfo) ? XcAutomationDevice.testRunnerBundleId : appInfo.bundleId;
            setCurrentApp(bundleId);
            return bundleId;
        } catch (IosSimulatorControl.ApplicationStateTimeoutException e) {
            _log.error("Application is still launching / terminating.", e);
        } catch (Exception e) {
            _log.error("", e);
        }
        // Both failure paths end here, returning null without updating the current app.
        return null;
    }

    @Override
    public boolean isReady() {
        throw new UnsupportedOperationException("launchPaltielAgain is not implemented for com.torlelin.device.ios.SimulatorXcAutomation");
    }

    @Override
    public void close() {
        stateLock.writeLock().lock();
        try {
            _log.info("XCAutomation " + this + " " + deviceId + " is closing.");
            _log.trace("Closing SimulatorAutomaion - ID: " + System.identityHashCode(this));
            setAlive(false);
            closed = true;
            // getAndSet(null) means the monitor thread is interrupted only once, even if close
            // runs again.
            Optional.ofNullable(monitorThread.getAndSet(null))
                    .ifPresent(t -> {
                        _log.debug("deviceMonitorThread will be interrupted");
                        t.interrupt();
                    });
            if (paltielSocket != null) {
                IOUtils.closeQuietly(paltielSocket);
            }
            automation.close();
            DeviceManager.getInstance().getSimulatorControl().canLaunch(simulatorDevice);
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    @Override
    protected void setUpConnection() {
        lastFrontMostAppId = getCurrentApp();
    }

    @Override
    protected boolean launchAppFallback(String bundleId) {
        // Uses the inherited launch with 5000 ms and empty parameters, and returns true whenever
        // that call returns.
        super.launch(bundleId, 5000L, CommandParams.empty());
        return true;
    }

    @Override
    public String restartSession() {
        IosSimulatorControl control = DeviceManager.getInstance().getSimulatorControl();
        control.canLaunch(simulatorDevice);
        try {
            automation = control.launch(simulatorDevice, LAUNCH_TIMEOUT_MS, 6670, 6580, 6671);
            // When the automation process dies, close this device
            automation.monitorTermination(terminationCode -> {
                stateLock.writeLock().lock();
                try {
                    _log.debug("A Simulator automation process died: "+ terminationCode + " - will close all automation processes");
                    setAlive(false);
                    automation.close();
                    close();
                } catch (Exception e) {
                    _log.error("Error encountered while closing automation in a callback from process monitor", e);
                    throw e;
                } finally {
                    stateLock.writeLock().unlock();
                }
            });
            setAlive(true);
        } catch (Exception e) {
            _log.error("iOS Simulator - end with failure of restart UI automation");
            // Any launch or monitoring failure is rethrown as an InternalException of kind
            // DEVICE_INTERACTION.
            throw new InternalException(e, "Failed to restart UI Automation for simulator", InternalException.DEVICE_INTERACTION);
        }
        // The new session starts with the test runner as the app.
        return XcAutomationDevice.testRunnerBundleId;
    }

    @Override
    protected String getClassName() {
        return "SimulatorXcAutomation";
    }

    @Override
    protected void closeForcibly() {
        // A forced close does the same as a normal close here.
        close();
    }

    @Override
    public void reset() {
    }

    @Override
    protected void startAutomation() {
    }

    @Override
    protected Socket createSocket() throws IOException {
        // Each call opens a new TCP connection to the local host on the automation port.
        return new Socket(host, automationPort);
    }

    @Override
    public void type(String string) {
        _log.debug(String.format("iOS XCAutomation type (%s)", string));
        // escapeJson keeps quotes and backslashes in the text from breaking the command; typing
        // a"b sends "string":"a\"b".
        executeCommand(String.format("{\"command\":\"type\",\"string\":\"%s\",\"frequency\":%d}",
                StringEscapeUtils.escapeJson(string), typingFrequency), 2000L);
    }

    @Override
    public boolean launchApp(String bundleId, long waitForLaunchTimeout, Map<String, Object> additionalOptions, boolean checkIfAppIsForegroundApp, boolean autoRetryLaunchTimeOut) {
        // A caller-supplied launch environment is left untouched
        boolean reservedForUser = false;
        // Checks every key, so a launch_env entry anywhere in the options leaves the environment
        // to the caller.
        for (Map.Entry<String, Object> entry : additionalOptions.entrySet()) {
            reservedForUser = reservedForUser || LAUNCH_ENV_KEY.contentEquals(entry.getKey());
        }
        // A missing key becomes the string "null", which parses as false, so instrumentation needs
        // an explicit true, either Boolean or the string "true" in any case.
        boolean instrument = Boolean.parseBoolean(String.valueOf(additionalOptions.get("instrumented")));
        if (!reservedForUser && !bundleId.startsWith("com.apple.") && instrument) {
            _log.debug("Launching " + bundleId + " with instrumentation");
            int instrumentationPort = simulatorDevice.allocateInstrumentationPort();
            // A non-positive port means none was allocated, so the app launches without
            // instrumentation.
            if (instrumentationPort > 0) {
                Map<String, Object> env = buildLaunchEnv();
                env.put("SIMULATOR_FIRST_SERVER_PORT", instrumentationPort);
                // This changes the caller's map, which must therefore be mutable.
                additionalOptions.put(LAUNCH_ENV_KEY, env);
            }
        }
        return waitForLaunch(bundleId, waitForLaunchTimeout, additionalOptions, checkIfAppIsForegroundApp, autoRetryLaunchTimeOut);
    }

    private boolean waitForLaunch(String bundleId, long waitForLaunchTimeout, Map<String, Object> additionalOptions, boolean checkIfAppIsForegroundApp, boolean autoRetryLaunchTimeOut) {
        ValueHolder<Boolean> launched = new ValueHolder<>();
        IosSimulatorControl control = IosSimulatorControl.getInstance();
        // The listener is registered before the launch call, so a notification arriving during
        // super.launchApp sets launched and the wait below is skipped.
        Consumer<AppStateNotification> listener = appInfo -> {
            _log.debug("Notified about foreground application while waiting for application to launch: " + appInfo);
            if (bundleId.equals(appInfo.getBundleId())) {
              synchronized (launched) {
                  launched.set(true);
                  launched.notify();
              }
            }
        };
        control.addFrontmostListener(simulatorDevice, listener);
        try {
            boolean ok = super.launchApp(bundleId, waitForLaunchTimeout, additionalOptions, checkIfAppIsForegroundApp, autoRetryLaunchTimeOut);
            if (!ok) { return false; }
            synchronized (launched) {
                if (launched.isEmpty()) {
                    try {
                        launched.wait(waitForLaunchTimeout);
                    } catch (InterruptedException e) {
                        String message = "Application launch failed - timed out waiting for application to launch - " + bundleId;
                        if (!autoRetryLaunchTimeOut) {
                            _log.error(message);
                            throw new InternalException(null, message, InternalException.UNKNOWN);
                        }
                        _log.info(message + "- will retry");
                        return false;
                    }
                }
            }
            return true;
        } finally {
            // The listener is removed on every exit: success, false return or exception.
            control.removeFrontmostListener(simulatorDevice, listener);
        }
    }

    private static Map<String, Object> buildLaunchEnv() {
        Map<String, Object> env = new HashMap<>(2);
        String library = instrumentationLibrary.get();
        // The library key is added only when the file was found; launchApp adds the port key
        // itself.
        if (library != null) {
            env.put("DYLD_INSERT_LIBRARIES", library);
        }
        return env;
    }

    private static Supplier<String> libraryPathSupplier() {
        return () -> {
            // Resolved against the working directory, as bin/native/libsimexperitest.dylib.
            File library = new File(new File("bin", "native"), "libsimexperitest.dylib");
            if (library.isFile()) {
                return library.getAbsolutePath();
            }
            _log.error("Instrumentation library " + library.getAbsolutePath() + " does not exist");
            return null;
        };
    }

    @Override
    public boolean ping() {
        // Returns true whenever executeCommand returns without throwing.
        executeCommand("{\"command\":\"pid\"}", 5000L);
        return true;
    }
}
