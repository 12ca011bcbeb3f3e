/*
 * Android device that launches native apps with or without instrumentation, runs JavaScript,
 * manages Chrome tabs, installs and uninstalls packages, and reads the Wi-Fi IP address.
 * executeCommand sends browser names and manual mode to checkElementState and everything else to
 * launchPackage. launchPackage either starts the activity plainly or uses launchInstrumentation,
 * which reuses a live instrumentation when it can. Otherwise it makes up to two attempts to build
 * an instrumentation handler, launch, and wait for an android.view.View element. The agent field
 * set there is what isInstrumentationMode, useElementList and setSecurityMode rely on. Chrome
 * operations use chromeDriver only when the device is busy and one exists; otherwise they use the
 * Chrome client or tab helper.
 */
package com.torlelin.device;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.instrumentation.android.SigningCredentials;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.injector.AndroidInstrumentationHandlerImpl;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.torlelin.imagestudio.app.EventData;
import com.torlelin.imagestudio.app.ListenerRegistry;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.javascript.HeadlessJavaScriptUtils;
import com.torlelin.licenseutil.LicenseUtils;
import com.torlelin.utils.MessageBundle;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.boon.Lists;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

/**
 * Also serves as the SecurityModeHandler by passing the mode to the instrumentation agent.
 */
public class DeviceApplication extends AbstractAndroidDevice implements
        SecurityModeHandler {

    /**
     * Holds -1 until set; while it is -1, getChromeLoadTimeout falls back to the device's configured Chrome
     * load timeout.
     */
    private int chromeTimeout = -1;

    @Override
    public boolean isAgentBased() {
        return super.isAgentBased();
    }

    public DeviceApplication(final AndroidDevice humanAndroid) {
        super(humanAndroid);
        setDeviceCategory(DeviceUtils.getPhoneCategory(humanAndroid));
    }

    /**
     * Refreshes the cloud device info for the serial number before initDeviceState runs.
     */
    public DeviceApplication(final DeviceInfo di, final String serialNumber) {
        super(di);
        setDeviceCategory(di.getCategory());
        DeviceListBuilder.refreshCloudDeviceInfo(serialNumber, di);
        initDeviceState();
    }

    public DeviceApplication(CloudServerDeviceInfo androidInfo) {
        super(androidInfo);
        setDeviceCategory(DeviceCategory.toDeviceCategory(androidInfo
                .getDeviceCategory()));
        getDeviceInfo().resolveAgentAddressFromCloudes(androidInfo);
        initDeviceState();
    }

    /**
     * Reports the initialized flag; the Chrome methods below treat false as "use the client path
     * instead of chromeDriver".
     */
    @Override
    public boolean isBusy() {
        return this.initialized;

    }

    @Override
    public void executeCommand(final String cmd, final CommandParams params) {
        // The "relaunch" parameter decides whether the package is stopped first.
        final Boolean close = params.getBoolean("relaunch");
        // noInstrumentation holds the "instrumented" parameter as is, so true here asks for
        // instrumentation.
        final Boolean noInstrumentation = params.getBoolean("instrumented");
        println("LAUNCH: native launch a: " + cmd + ", instu:"
                + noInstrumentation + " stop: " + close);

        AppItem app = ApplicationManager.getInstance()
                .findApplication(cmd);
        final boolean flagged = app != null ? app.isPackageFlagged() : false ;
        // Instrumentation is requested only when asked for and the app found for cmd is not
        // package-flagged. Example: instrumented true on a flagged app gives false; on an unknown
        // app, flagged is false and the request stands.
        final Boolean instrumentation = noInstrumentation && !flagged;
        if (ProductConfig.manualMode || AppUtils.isBrowserName(cmd)) {
            checkElementState(cmd, close, instrumentation);
        } else {
            try {
                launchPackage(cmd, instrumentation, close);
            } catch (IOException e) {
                throw new InternalException(new Throwable(e),
                        "Failed to launch activity " + cmd,
                        InternalException.OPERATION_FAILURE);
            }
        }

    }

    private void launchPackage(String cmd, final boolean instrumented,
                               final boolean terminate) throws IOException {
        // The packageName and currentActivity fields read below are those in effect after
        // setActivity.
        setActivity(resolvePackageName(cmd));
        // go regular
        if (!instrumented) {
            launchApplication(this.packageName, this.currentActivity, terminate);
            // A plain launch leaves the screen injector with instrumentation disabled.
            getScreenInjector().setInstrumentationEnabled(false);
        } else {
            launchInstrumentation(terminate);
        }
    }

    /**
     * A restart closes the package first. Each attempt then tears down any previous
     * instrumentation, builds a new handler from the shell, device, activity, command timeout,
     * license version and security-mode property, launches, and waits for instrumented elements. A
     * first failure is retried. A second failure on a remote device where the app is installed
     * becomes a RuntimeException with the bundled message8 text; otherwise the original exception
     * is rethrown.
     */
    private void launchInstrumentation(final boolean restart) {
        if (reuseRunningInstrumentation(restart)) {
            return;
        }
        if (restart) {
            println("LAUNCH: Stop package: " + this.packageName);
            applicationClose(this.packageName);
        }
        String licensePkgVersion = LicenseUtils.getLicenseHolder().getVersion();
        Boolean transferFiles = StudioConfiguration.getInstance2().
                getBooleanProperty(ProjectProperty.INSTRUMENTATION_SECURITYMODE);


        for (int i = 0; i < 2; i++) {

            // Clears any earlier handler so the new one is the only agent.
            endInstrumentation();
            try {
                println("LAUNCH: run instrumentation #" + i);
                this.agent = new AndroidInstrumentationHandlerImpl(
                        getAdbShell(), getAdbDevice(), this.packageName,
                        this.currentActivity, this.deviceInfo,
                        getInstrumentationConfig(), licensePkgVersion, transferFiles);
                this.agent.init();
                launchApplication(this.packageName, this.currentActivity, false);
                waitForNativeCheck();
                return;
            } catch (Exception e) {
                println("LAUNCH: fail on iteration: " + i);
                getScreenInjector().setInstrumentationEnabled(false);
                // A failure on the second attempt is final.
                if (i == 1) {
                    if (deviceInfo.isRemote()
                            && (getInjectorOrInit(true).getCursor()
                            .isAppInstalled(packageName))) {
                        String failedMessage = MessageBundle
                                .getString("appManager.ErrorDialog.message8");
                        _log.warn("Failed to launch " + packageName + ". "
                                + failedMessage);
                        throw new RuntimeException(failedMessage);
                    }
                    throw e;
                }
            } finally {
                // Runs after success and failure alike, so the injector always ends with
                // instrumentation disabled.
                getScreenInjector().setInstrumentationEnabled(false);
            }
        }
        ListenerRegistry.notifyListeners(packageName, getAgentId(),
                EventData.INSTRUMENTED, 2);
    }

    /**
     * Waits for an instrumented element, with a budget that depends on the device. Example: local
     * device with fast.launch unset gives 10000 + 10000 = 20000 ms; remote gives 20000 + 10000 =
     * 30000 ms; remote with fast.launch "false" gives 20000 ms. If no element is found it throws;
     * otherwise it checks the instrumentation version and logs the elapsed time.
     */
    private void waitForNativeCheck() {
        long startTime = System.currentTimeMillis();
        long deviceBasedTimeout = 10000; // 10 seconds

        // allow a longer timeout on remote devices
        if (getDeviceInfo().isRemote()) {
            deviceBasedTimeout = deviceBasedTimeout * 2;
        }

        // unless fast launch is disabled, allow 10 more seconds for finding
        // the instrumented elements
        if (!"false".equals(getDeviceProperty("fast.launch"))) {
            deviceBasedTimeout = deviceBasedTimeout + 10000;
        }

        if (!useElementList(deviceBasedTimeout)) {
            long duration = System.currentTimeMillis() - startTime;
            _log.debug("waitForInstrumentedNative time is " + duration);
            throw new RuntimeException("Failed to identify instrumented UI elements after launch.");
        }
        checkInstrumentationVersion();
        _log.info("Native wait time: " + (System.currentTimeMillis() - startTime));
        println("LAUNCH: Native check OK");
    }

    /** The timeout handed to the instrumentation connection: the device's command timeout. */
    private int getInstrumentationConfig() {
        return (int) getCommandTimeout();
    }

    /**
     * A version of 0 only logs a warning; the launch still counts as successful.
     */
    private void checkInstrumentationVersion() {
        if (this.agent.getInstrumentationVersion() == 0) {
            _log.warn(MessageBundle
                    .getString("application.Launch.Instrumentation.Version"));
        }
    }

    @Override
    protected boolean isInstrumentationMode() {
        // False while no agent has been created.
        return this.agent != null && this.agent.isInstrumentationMode();
    }

    /**
     * Reuse instrumentation if it exist (+simply launch the activity)
     */
    private boolean reuseRunningInstrumentation(final boolean restart) {
        try {
            if (!isProcessRunning(packageName) || !isInstrumentationMode()
                    || restart) {
                return false;
            }
            launchApplication(packageName, currentActivity, false);
            if (!useElementList(0)) {
                println("LAUNCH: Native is not running");
                return false;
            }
            println("LAUNCH: Native is running OK");
            getScreenInjector().setInstrumentationEnabled(false);
            return true;
        } catch (Exception e) {
            _log.error("Exception caught", e);
            return false;
        }
    }

    // -----------------------------------------------------------
    // Commands

    @Override
    public String sendCommand(final WebElement resultTag,
                                    final int frameIndex, final String paramString, final long timeout) {
        // Syntax is checked on the prepared script, so a syntax error is reported as
        // USER_INPUT_ERROR before anything runs on the device.
        String script = prepareJavascript(paramString);
        Exception syntexException = null;
        if ((syntexException = HeadlessJavaScriptUtils.INSTANCE.getSyntexException(script)) != null) {
            throw new InternalException(syntexException,
                    syntexException.getMessage(),
                    InternalException.USER_INPUT_ERROR);
        }
        String res = null;
        if (isChromeMode()) { //if chrome in foreground
            // Without a busy device and a Chrome driver, the chromeClient runs the script with a fixed
            // 100000 ms timeout instead of the caller's timeout.
            if (!isBusy() || chromeDriver == null)
                return chromeClient.executeJavaScript(script, 100000L);
            // The caller's timeout applies only on this path.
            res = chromeDriver.executeScript(script, timeout);
        } else {
            try {
                // Outside Chrome mode the script runs through the element property
                // "javascript.run:" against resultTag.
                res = getElementProperty("javascript.run:", script, resultTag);
            } catch (WebDriverException dde) {
                // Only this exact thread-error message is turned into an empty result; any other
                // WebDriverException propagates.
                if (dde.getMessage() != null && dde.getMessage().startsWith("Only the original thread that created a view hierarchy can touch its views.")) {
                    return "";
                } else {
                    throw dde;
                }
            }
            _log.debug("Javascript result:" + res);
        }
        return res;
    }

    private String prepareJavascript(String script) {
        // On older devices pad the script's run time up to the configured nap time
        int napTime = ProjectModel.getInstance()
                .getProject()
                .getIntegerProperty(
                        ProjectProperty.JS_NAP_TIME);
        // Padding applies only when the device version is below 5, the script with spaces removed
        // does not start with "javascript:(function(){", and napTime is positive. Example: with
        // napTime 500 and a body that takes 200 ms, the appended code calls sleep(300), a busy
        // loop capped at 1e7 iterations.
        if (getVersion() < 5 && !script.replaceAll(" ", "").startsWith("javascript:(function(){") && napTime > 0) {
            script = "function sleep(milliseconds) {\nvar start = new Date().getTime();\nfor (var i = 0; i < 1e7; i++) {\n  if ((new Date().getTime() - start) > milliseconds){\n    break;\n  }\n}\n}\n"
                    + "var startTime = new Date().getTime();" + script;
            script += "\nvar endTime = new Date().getTime();\n" +
                    "if(startTime+" + napTime + " >= endTime){" +
                    "sleep(" + napTime + "-(endTime-startTime));} ";
        }

        // Every script, padded or not, gets the timestamp and the compress/JSON-result wrapping.
        script = HybridWebElement.addTimeStamp(script);
        script = HybridWebElement.initAndCompressWithJsonResult(script, isChromeMode(), getVersion());
        return script;
    }

    /**
     * Succeeds when any android.view.View element is found within timeout; 0 is used for the quick
     * reuse check. defaultEnabled is off during the search and restored in finally, and any
     * exception yields false.
     */
    @Override
    public boolean useElementList(long timeout) {
        if (!isInstrumentationMode()) {
            _log.warn("instrumentation == null");
            return false;
        }
        defaultEnabled = false;
        try {
            WebElement instElm = findWebElement("class", "android.view.View", 0,
                    timeout, null, false, null);
            return instElm != null;
        } catch (Exception e) {
            _log.warn("Failed to identify instrumented UI elements", e);

        } finally {
            defaultEnabled = true;
        }
        return false;

    }

    @Override
    public String getCurrentBrowserTabId() {
        // Tab operations require Chrome in the foreground; otherwise USER_INPUT_ERROR.
        if (!isChromeMode()) {
            throw new InternalException(null, "Operation only supported when Chrome is in the foreground.", InternalException.USER_INPUT_ERROR);
        }
        String windowStr;
        if (!isBusy() || chromeDriver == null) {
            windowStr = getChromeTab().getActiveTabId();
        } else {
            windowStr = chromeDriver.getActiveTabId();
        }

        // A null or empty tab id is reported as OPERATION_FAILURE, so callers never get an empty
        // id.
        if (Strings.isNullOrEmpty(windowStr)) {
            throw new InternalException(null, "Failed to get current window handle.", InternalException.OPERATION_FAILURE);
        }
        return windowStr;
    }

    @Override
    public List<String> getBrowserTabIds() {
        if (!isChromeMode()) {
            throw new InternalException(null, "Operation only supported when Chrome is in the foreground.", InternalException.USER_INPUT_ERROR);
        }
        List<String> result = null;
        if (!isBusy() || chromeDriver == null) {
            result = getChromeTab().getTabIdList();
        } else {
            result = chromeDriver.getTabIdList();
        }

        // An empty list is turned into OPERATION_FAILURE rather than being returned.
        if (Lists.isEmpty(result)) {
            throw new InternalException(null, "Failed to get window handles, or no window is open.", InternalException.OPERATION_FAILURE);
        }
        return result;
    }

    @Override
    public boolean switchTab(String tab) {
        if (!isChromeMode()) {
            throw new InternalException(null, "Operation only supported when Chrome is in the foreground.", InternalException.USER_INPUT_ERROR);
        }
        boolean switchToTab;
        if (!isBusy() || chromeDriver == null) {
            switchToTab = getChromeTab().switchToTab(tab);
        } else {
            switchToTab = chromeDriver.switchToTab(tab);
        }
        // Returns true or throws; false never reaches the caller.
        if (!switchToTab) {
            throw new InternalException(null, "Failed to switch to tab.", InternalException.OPERATION_FAILURE);
        }
        return true;
    }

    /**
     * A "cloud:" prefix goes to uninstallCloudApp and returns its result. Otherwise the test
     * package is removed first when uninstallInstrumentation is set, then the app itself, keeping
     * data when keepData is true. Removing the simple browser package clears forcedOff. Exceptions
     * are logged and give false; the finally block still ends instrumentation when asked, on every
     * path.
     */
    @Override
    protected boolean runPackageOperation(String parameter, boolean forceDebug, boolean keepData, boolean endInstrumentation, boolean uninstallInstrumentation) {
        try {
            if (parameter != null && parameter.startsWith("cloud:")) {
                return (uninstallCloudApp(resolvePackageName(parameter), false));
            }
            println("Uninstall: " + parameter);
            if (uninstallInstrumentation) {
                AndroidDeviceUtils.uninstallApp(getAdbShell(), InstrumentationUtils
                        .getTestPackageName(parameter), true);
            }
            AndroidDeviceUtils.uninstallApp(getAdbShell(), parameter, keepData);
            if (simpleBrowserPackage
                    .equalsIgnoreCase(parameter)) {
                forcedOff = false;
            }
            return true;
        } catch (Exception e) {
            _log.error("Exception caught", e);
            return false;
        } finally {
            if (endInstrumentation) {
                endInstrumentation();
            }
        }
    }

    @Override
    public AppLaunchInfo installApplication(String path, boolean instrument, boolean forceInstall, boolean debug, long versionPk, SigningCredentials options) {
        // A new installer per call, since it keeps per-install state in its fields.
        return new ApplicationInstaller(this, path, instrument, forceInstall, debug, versionPk, options).install();
    }


    /**
     * Clears Chrome's data and, if Chrome was in the foreground, brings it back via
     * checkElementState; always returns true.
     */
    @Override
    public boolean isScreenRotated(boolean stop, boolean launch) {
        boolean chromeForeground = isChromeMode();
        applicationClearData(chromePackage);
        if (chromeForeground) {
            checkElementState("chrome:", false, true);
        }
        return true;
    }

    @Override
    public int getChromeLoadTimeout() {
        // getChromeLoadTimeout and setChromeLoadTimeout read and write the Chrome timeout override.
        return chromeTimeout != -1 ? chromeTimeout : getDefaultChromeLoadTimeout();
    }

    @Override
    public void setChromeLoadTimeout(int timeout) {
        this.chromeTimeout = timeout;
    }

    @Override
    public int getDefaultChromeLoadTimeout() {
        // Read from the device info through the tunable CHROME_LOAD_TIMEOUT property.
        return TunableDeviceProperty.CHROME_LOAD_TIMEOUT
                .readAsIntProperty(deviceInfo);
    }

    @Override
    public InetAddress getInetAddress() {
        try {
            // read the wlan0 address
            String ipAddress = parseIpAddress(runAdbShellArgs(
                    "ip addr show dev wlan0"));
            // no response, fall back to the DHCP property
            if (ipAddress == null || ipAddress.trim().isEmpty()) {
                ipAddress = getInjectorOrInit(true).getCursor().execute("getprop dhcp.wlan0.ipaddress");
                if (ipAddress == null || ipAddress.trim().isEmpty()) {
                    _log.error("Failed to retrieve IP address of the deviceID=" + getDeviceInfo().getSerialNumber());
                    return null;
                }
            }
            // Returns null on any failure instead of throwing, so callers must handle null.
            return InetAddress.getByName(ipAddress.trim());
        } catch (Exception e) {
            _log.error("Exception caught when tried to retrieve IP address of the deviceID=" + getDeviceInfo().getSerialNumber(), e);
            return null;
        }
    }

    /**
     * Returns the text between the first "inet " and the next "/", trimmed, or "" when the
     * response is blank or either marker is missing. The trailing space keeps "inet6" lines from
     * matching. Example: a line "inet A/24 brd ..." gives A.
     */
    private String parseIpAddress(String adbResponse) {
        String prefix = "inet ";
        if (adbResponse == null || adbResponse.trim().isEmpty()) {
            return "";
        }

        int iBegin = adbResponse.indexOf(prefix);
        if (iBegin < 0) {
            return "";
        }
        iBegin += prefix.length();

        int iEnd = adbResponse.indexOf("/", iBegin);
        if (iEnd < 0) {
            return "";
        }

        // Guards against an empty address between the markers, such as "inet /24".
        if (iBegin >= iEnd) {
            return "";
        }
        return adbResponse.substring(iBegin, iEnd).trim();
    }

    /**
     * Any failure, including missing instrumentation, is rethrown as an InternalException with
     * INTERNAL_ERROR.
     */
    @Override
    public void setSecurityMode(String mode) {
        try {
            if (!isInstrumentationMode()) {
                throw new RuntimeException("Instrumentation is not initialized.");
            }
            agent.setSecurityMode(mode);
        } catch (Exception e) {
            throw new InternalException(e, "Unable to set application security mode", InternalException.INTERNAL_ERROR);
        }
    }
}
