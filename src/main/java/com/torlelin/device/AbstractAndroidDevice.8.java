package com.torlelin.device;

import com.torlelin.config.ProductConfig;
import com.torlelin.k.util.Asserts;
import com.torlelin.device.android.BrowserDriver;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.chrome.ChromeClient;
import com.torlelin.device.screen.Screen;
import com.torlelin.image.OperationResult;
import com.torlelin.image.OperationType;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.KeyEventHandler;
import com.torlelin.image.agent.LanguageTranslator;
import com.torlelin.image.agent.android.adb.screen.injector.OrientationHandler;
import com.torlelin.image.agent.android.adb.screen.injector.ScreenCaptureThread;
import com.torlelin.image.agent.android.adb.screen.injector.UiAutomatorScreenInjector;
import com.torlelin.image.xpath.LocatorConverter;
import com.torlelin.image.xpath.NativeLocatorConverter;
import com.torlelin.imagestudio.devicelog.LogBuffer;
import com.torlelin.imagestudio.devicelog.LogcatHelper;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.utils.ThreadUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import lombok.SneakyThrows;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.openqa.selenium.WebElement;

public abstract class AbstractAndroidDevice extends AbstractDevice implements AdbDevice {
    protected static String chromePackage = "com.android.chrome";
    protected static final int DEFAULT_TIMEOUT_MS = 3000;
    protected double androidVersion = 0.0;
    private BufferedImage screenImage = null;
    private OrientationHandler imageInjector = new OrientationHandler();
    protected UiAutomatorScreenInjector injector;
    protected ChromeClient capturer = null;
    protected String cachedText = null;
    protected BrowserDriver chromeDriver;
    protected boolean initialized = false;
    private boolean flickSwipeEnabled = false;
    private AtomicBoolean busy;

    private boolean rebooting2 = false;

    /**
     * Without a dump reader the key is run as a command; with one, an error result is turned into
     * a RuntimeException carrying the result text.
     */
    private String getDeviceProperty2(com.torlelin.device.dump.DumpReader dumpReader, String key) {
        if (dumpReader == null) {
            return execute(key, null);
        } else {
            OperationResult result = executeOperation(dumpReader, OperationType.GET_PROPERTY, new String[]{key});
            if (result.isError()) {
                throw new RuntimeException(result.getResult());
            }
            return result.getResult();
        }
    }

    public void unlockDevice2() {
        // The unlock APK is removed and reinstalled only while the flag is unset or the package is
        // missing; after that only the launch and unlock run.
        if (!rebooting2 || !isPackageInstalled("com.torlelin.unlock", false)) {
            runPackageOperation("com.torlelin.unlock", false, true, false, false);
            String apk = new File(new File(new File(System.getProperty("user.dir"), "bin"), "adb"), "ulm.apk").getAbsolutePath();
            installApk(apk, false);
            rebooting2 = true;
        }
        // The short pause before launching the unlock activity follows the install step.
        ThreadUtils.sleep(200L);
        launchApplication("com.torlelin.unlock", ".Unlock", true);
        getInjectorOrInit(true).getCursor().unlockScreen();
    }

    @Override
    public boolean pinch(boolean in, int x, int y, int radios, boolean async) {
        // Pinch goes through UiAutomator, which needs Android 4.3 or higher; older versions return
        // false instead of throwing.
        if (androidVersion >= 4.3) {
            if (radios < 0)
                throw new InternalException(null, "Radius parameter should have a positive value.", InternalException.USER_INPUT_ERROR);
            Dimension size = getScreenSize2();
            // Coordinates equal to the width or height are accepted; only values outside zero to
            // the screen size are rejected.
            if (x > size.getWidth() || x < 0 || y > size.getHeight() || y < 0)
                throw new InternalException(null, "Pinch cannot be executed. The coordinates you gave are out of the screen bounds", InternalException.USER_INPUT_ERROR);
            try {
                _log.debug("Pinch: in=" + in + ",x=" + x + ", y=" + y + ", radios=" + radios);
                getInjectorOrInit(true).getCursor().pinch(in, async, x, y, radios);
                return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            _log.debug("UIAutomator only supports pinch on Android 4.3 or higher");
            return false;
        }
    }

    @Override
    public Pair<LicenseFeature, String> getLicenseInfo() {
        return Pair.of(LicenseFeature.ANDROID, "Android");
    }

    @Override
    public List<WebElement> findWebViewElements() {
        return findElements("class", "WEBVIEW");
    }

    @Override
    public boolean isEmulator() {
        return (getHostDevice() != null) ? getHostDevice().isEmulator() : false;
    }

    @Override
    public OperationResult elementAction(String element, int action, int timeout, WebElement wElement) {
        return null;
    }

    @Override
    public boolean isSoundEnabled() {
        // The cached foreground package is tried first; a live query is the fallback, and a
        // failure there means Chrome is taken as not in front.
        String verifiedActivityName = getInjectorOrInit(true).getCursor().getForegroundPackage();
        if (verifiedActivityName == null) {
            try {
                verifiedActivityName = getInjectorOrInit(true).getCursor().queryForegroundPackage();
            } catch (Exception e) {
                _log.warn("Failed to get foreground application, will assume chrome is not in the foreground.", e);
                return false;
            }
        }
        if (verifiedActivityName != null) {
            // Both the stable and beta Chrome packages count, compared without case.
            boolean soundEnabled = chromePackage.equalsIgnoreCase(verifiedActivityName) || "com.chrome.beta".equalsIgnoreCase(verifiedActivityName);
            _log.trace("Chrome " + (soundEnabled ? "is" : "is not") + " in the foreground.");
            return soundEnabled;
        } else {
            _log.debug("Can not get foreground activity, will assume chrome is not in the foreground.");
            return false;
        }
    }

    @Override
    public boolean isCharging() {
        // Charging is reported from the version alone: true from Android 4.1.
        return getVersion() >= 4.1;
    }

    @Override
    public boolean isUnlocked() {
        return true;
    }

    @Override
    public ChromeClient getChromeTab() {
        // The Chrome client is created lazily on first request and then reused.
        if (capturer == null)
            initChromeClient(null, true, false);
        return capturer;
    }

    public void setCapturer(ChromeClient val) {
        capturer = val;
    }

    @Override
    public boolean hasController() {
        return getInjectorOrInit(true) != null;
    }

    @Override
    public void setFlickSwipe(boolean enable) {
        try {
            getInjectorOrInit(true).getCursor().setFlickSwipe(enable);
        } catch (Exception e) {
            throw new InternalException(e, "Unable to set android flick swipe", InternalException.INTERNAL_ERROR);
        }
    }

    @Override
    public void flickSwipe(int startx, int starty, int endx, int endy, int time) {
        try {
            getInjectorOrInit(true).getCursor().flickSwipe(startx, starty, endx, endy, time);
        } catch (Exception e) {
            throw new InternalException(e, "Unable to flick swipe", InternalException.INTERNAL_ERROR);
        }
    }

    public final void pushUiAutomation(String uiAutomationFile) {
        File uiAutomatorJar = new File(new File(new File(System.getProperty("user.dir"), "bin"), "adb"), uiAutomationFile);
        _log.debug("Pushing UiAutomation");
        long s = System.currentTimeMillis();
        pushFileToDevice(uiAutomatorJar.getAbsolutePath(), "/data/local/tmp/" + uiAutomatorJar.getName(), 60 * 1000);
        _log.info("push: " + (System.currentTimeMillis() - s));
    }

    public Dimension getDisplaySize() {
        return getInjectorOrInit(true).getDisplaySize();
    }

    /**
     * A default of zero or less leaves that setting unchanged; failures are only logged so one
     * setting cannot block the other.
     */
    private void applyScreenSettings() {
        int imageQuality = getImageQualityDefault();
        if (imageQuality > 0)
            try {
                setQuality2(imageQuality);
            } catch (Exception e) {
                _log.warn("Can not change quality value to " + imageQuality, e);
            }

        int tempRate = getImageRateDefault();
        if (tempRate > 0)
            try {
                this.setRefreshRate(tempRate);
            } catch (Exception e) {
                _log.warn("Can not change refresh value to " + imageRate, e);
            }
    }

    @Override
    public void setQuality2(int value) {
        super.setQuality2(value);
        // When a minicap client exists it owns quality; otherwise the cursor is set and the run
        // mode is reset so the change applies.
        if (getInjectorOrInit(false) != null && getInjectorOrInit(false).getMinicapClient() != null) {
            getInjectorOrInit(false).getMinicapClient().setQuality(value);
        } else {
            try {
                getInjectorOrInit(false).getCursor().setQuality(value);
                setRunMode(ScreenRunMode.RATE_500);
            } catch (Exception e) {
                throw new InternalException(e, "Unable to set screen quality", InternalException.INTERNAL_ERROR);
            }
        }
    }

    @Override
    public void setCompressionLevel(int value) {
        try {
            getInjectorOrInit(false).getCursor().setCompressionLevel(value);
            setRunMode(ScreenRunMode.RATE_500);
        } catch (Exception e) {
            throw new InternalException(e, "Unable to set screen quality", InternalException.INTERNAL_ERROR);
        }
    }

    @Override
    public void setRefreshRate(int value) {
        // The rate is stored before the injector check, so it is kept even when there is no
        // injector yet.
        imageRate = value;
        if (getInjectorOrInit(false) == null)
            return;
        // The minicap client takes the rate when present; otherwise the cursor path also resets
        // the run mode.
        if (getInjectorOrInit(false).getMinicapClient() != null) {
            getInjectorOrInit(false).getMinicapClient().setRefreshRate(value);
        } else {
            try {
                getInjectorOrInit(false).getCursor().setRefreshRate(value);
                setRunMode(ScreenRunMode.RATE_500);
            } catch (Exception e) {
                throw new InternalException(e, "Unable to set screen refresh", InternalException.INTERNAL_ERROR);
            }
        }

    }

    @Override
    public boolean isRecording3() {
        // These three checks read the same screenshooter property and differ only by the substring
        // they look for, compared in lower case.
        return DeviceProperty2.ANDROID_SCREENSHOOTER.readProperty(getDeviceInfo()).toLowerCase().contains("adb");
    }

    @Override
    public boolean isScreenOn2() {
        return DeviceProperty2.ANDROID_SCREENSHOOTER.readProperty(getDeviceInfo()).toLowerCase().contains("uiautomator");
    }

    @Override
    public boolean isChromeReady() {
        // Minicap alone is not enough; the Android version must also be above 4.1.
        return DeviceProperty2.ANDROID_SCREENSHOOTER.readProperty(getDeviceInfo()).toLowerCase().contains("minicap") && androidVersion > 4.1;
    }

    @Override
    public AppLaunchInfo getForegroundApp() {
        return queryForegroundApp();
    }

    private AppLaunchInfo queryForegroundApp() {
        String packageName = getInjectorOrInit(true).getCursor().getForegroundPackage();
        String details = getInjectorOrInit(true).getCursor().getForegroundActivity();
        AppLaunchInfo appLaunchInfo;
        // If UiAutomator has no package or activity, adb shell is tried, then a package-only query
        // with an empty activity. If all fail the result may hold null values.
        if (packageName == null || details == null) {
            try {
                _log.debug("Can not get current package in focus via uiautomator, will use adb shell");
                appLaunchInfo = getFocusedPackageAndActivity();
                packageName = appLaunchInfo.getPackageName();
                details = appLaunchInfo.getActivityName();
            } catch (Exception e2) {
                try {
                    packageName = getInjectorOrInit(true).getCursor().queryForegroundPackage();
                    details = "";
                } catch (Exception e) {
                    _log.error("Failed to get current application and activity in focus");
                }
            }
        }
        appLaunchInfo = new AppLaunchInfo();
        appLaunchInfo.setActivityName(details);
        appLaunchInfo.setPackageName(packageName);
        return appLaunchInfo;
    }

    public String getAppVersion() {
        String packageName = queryForegroundApp().getPackageName();
        String ret = null;
        try {
            // The output is expected as "versionName=1.2.3"; the text after the first "=" is kept
            // and whitespace removed. On failure null is returned.
            ret = runAdbArgs("shell", "dumpsys", "package", packageName, "|", "grep", "versionName");
            ret = ret.split("=")[1];
        } catch (Exception e) {
            _log.error("Can not get " + packageName + "version", e);
        }
        return StringUtils.deleteWhitespace(ret);
    }

    @Override
    public OrientationHandler getScreenInjector() {
        return imageInjector;
    }

    public void setImageInjector(OrientationHandler injector) {
        this.imageInjector = injector;
    }

    public void setDeviceCategory(DeviceCategory deviceCategory) {
        // The category is written into deviceInfo, so deviceInfo must already be set.
        Asserts.checkNotNull(deviceInfo, "deviceinfo must be not null", _log);
        deviceInfo.setCategory(deviceCategory);
    }

    @Override
    public void releaseResources() {
        try {
            this.resetState();
        } catch (Exception e) {
            // Any failure while resetting state is reported as an internal error.
            throw new InternalException(e, "Failed to init deviceController", InternalException.INTERNAL_ERROR);
        }
    }

    @Override
    public void waitForReady() {
        // The app switch key event doubles as a readiness probe with a ten second limit.
        runShell("input keyevent KEYCODE_APP_SWITCH", 10000);
    }

    @Override
    public boolean isAndroidDevice() {
        return true;
    }

    @Override
    @SneakyThrows
    public void simulateCapture(String filePath) {
        File image = new File(filePath);
        // The file is checked before any device work so a bad path fails without touching the
        // device.
        if (!image.exists() && !image.isFile())
            throw new FileNotFoundException(String.format("File %s not exists", filePath));
        // The logcat buffer is opened before the broadcast so that errors the app logs during the
        // wait below are caught; it is closed in the finally block on every path.
        LogBuffer logHandler = LogcatHelper.createLogger(1, this, "mctErr");
        String format = ImageFiles.getImageFormat(image);
        // Only formats known to ImageFiles are accepted, checked before the foreground app is
        // queried.
        if (format == null || !ImageFiles.isImageFile(format))
            throw new IllegalArgumentException("file format [" + image.getName() + "] is not supported. Only jpeg, png and bmp supported");
        AppLaunchInfo launchInfo = queryForegroundApp();
        // the application under test has to register a receiver for this action
        final String receiverAction = launchInfo.getPackageName() + ".mcip.ir";
        // The receiver action must appear in the package dump, otherwise the app cannot take the
        // image and the call fails as a user input error.
        final String receiverCheckResult = runShell(String.format("dumpsys package | grep " + receiverAction), 10000);
        if (receiverCheckResult == null || receiverCheckResult.isEmpty())
            throw new InternalException(null, "The application does not support 'Simulate Capture'", InternalException.USER_INPUT_ERROR);
        try {
            // sendBroadcast
            final String deviceTargetPath = "/mnt/sdcard/" + "mc_" + System.currentTimeMillis() + "." + FilenameUtils.getExtension(image.getName());
            final String broadCastCmd = String.format("am broadcast -a %s --es filepath %s", receiverAction, deviceTargetPath);
            pushFileToDevice(image.getAbsolutePath(), deviceTargetPath, 10000);
            getHostDevice().executeShell(broadCastCmd, 10000L);
            // The two second wait gives the app time to handle the broadcast and log any failure
            // before the matches are read.
            ThreadUtils.sleep(2000L);
            List<String> list = logHandler.getFilter().getMatches();
            // Any logged match counts as failure, and it is rethrown below wrapped as a device
            // interaction error.
            if (!list.isEmpty()) {
                _log.error("Failed to simulate capture:\n " + list.toString());
                throw new RuntimeException("Camera might not be open.");
            }
        } catch (Exception e) {
            String msg = "Failed to intent the application camera";
            _log.error(msg, e);
            throw new InternalException(e, msg, InternalException.DEVICE_INTERACTION);
        } finally {
            logHandler.close();
        }

    }

    @Override
    public LocatorConverter createFrameSource(LanguageTranslator translator) {
        return new NativeLocatorConverter(translator);
    }

    public void startBatteryMonitor(String packageName) {
        try {
            // A missing package fails early and is wrapped like every other failure here as an
            // operation failure.
            if (!isPackageInstalled(packageName, false))
                throw new RuntimeException("The application is not installed on the device.");
            // When the project property is off, monitoring is skipped with a warning and no error
            // is thrown.
            final boolean enableBatteryMonitoring = getBooleanProperty(ProjectProperty.MONITOR_BATTERY);
            if (enableBatteryMonitoring) {
                final boolean saveBatteryLogToFile = ProjectModel.getInstance().getProject().getBooleanProperty(ProjectProperty.MONITOR_BATTERY_DETAILED_LOG);
                getInjectorOrInit(true).getCursor().startBatteryMonitor(saveBatteryLogToFile);
            } else {
                _log.warn("Battery monitoring is forbidden on Android device#" + getDeviceInfo().getSerialNumber());
            }
        } catch (Exception e) {
            String msg = "Failed to start BatteryMonitor. ";
            _log.error(msg, e);
            throw new InternalException(new Throwable(e.getMessage()), msg, InternalException.OPERATION_FAILURE);
        }
    }

    public void stopBatteryMonitor() {
        String msg;
        try {
            getInjectorOrInit(true).getCursor().stopBatteryMonitor();
        } catch (Exception e) {
            msg = "Failed to stop BatteryMonitor";
            _log.error(msg, e);
            throw new InternalException(null, msg, InternalException.INTERNAL_ERROR);
        }
    }

    private void configureInjector(boolean isTrusted, boolean verbose, String flagPath, boolean flipped, Rotation defaultOrientation, Rotation orienatationProperty, boolean defaultPropertyIsPortrait, int defaultAppWidth, int defaultAppHeight) {
        // Screen geometry is configured before capture, since the capture thread is set up with
        // the orientation values.
        injector.configureScreen(defaultPropertyIsPortrait, defaultAppWidth, defaultAppHeight, getScreenOptions(), getHostDevice());
        injector.configureCapture(new ScreenCaptureThread(getHostDevice(), this, verbose), flipped, defaultOrientation, orienatationProperty, androidVersion);
    }

    final void allowMockLocation() {
        if (!busy.get()) {
            final File locationApk = new File(adbDirectory(), "MockLocationsProvider.apk");
            installApplication(true, locationApk.getAbsolutePath(), null);
            busy.set(true);
        }
        String cmdEnable;
        String cmdCheck;
        String resultIfEnabled;
        String errorMessage;
        // from Android 6.0 the mock location app is granted through app ops
        if (androidVersion < 6.0) {
            cmdEnable = "settings put secure mock_location 1";
            cmdCheck = "settings get secure mock_location";
            resultIfEnabled = "1";
            errorMessage = "Failed to set mock location. Please enable the option 'Developer options -> Allow mock locations' at the devices settings";
        } else {
            cmdEnable = "appops set com.data.locs android:mock_location allow";
            cmdCheck = "appops get com.data.locs android:mock_location";
            resultIfEnabled = "MOCK_LOCATION: allow";
            errorMessage = "Failed to set mock location. Please enable the option 'Developer options -> select 'com.data.locs' as mock location app' at the devices settings";
        }
        try {
            String result = getPackagePath(cmdCheck);
            // A null check result is treated the same as already enabled, so nothing is written.
            if (result == null || result.contains(resultIfEnabled)) {
                return;

            }
            getPackagePath(cmdEnable);
            // In manual mode the setting is written but not verified, so no error is raised if the
            // device rejects it.
            if (!ProductConfig.isManualMode()) {
                result = getPackagePath(cmdCheck);
                if (result != null && !result.contains(resultIfEnabled)) {
                    throw new RuntimeException(errorMessage);
                }
            }
        } catch (Exception e) {
            // Only the message of the cause is kept, so the original stack trace is not carried
            // into the InternalException.
            throw new InternalException(new Throwable(e.getMessage()), "Failed to allow mock location", InternalException.DEVICE_INTERACTION);
        }
    }

    @Override
    public void setConnection(final String option, final Boolean isOn) {
        // Remote devices get five seconds per shell call, local ones one second.
        long timeout = this.deviceInfo.isRemote() ? 5000L : 1000L;
        try {
            String command;
            // Each option maps to one global setting written as 1 or 0; other options are rejected
            // as user input errors.
            switch (option) {
                case "wifi":
                    command = "settings put global wifi_on " + (isOn ? 1 : 0);
                    getHostDevice().executeShell(command, timeout);
                    break;
                case "mobile_data":
                    command = "settings put global mobile_data " + (isOn ? 1 : 0);
                    getHostDevice().executeShell(command, timeout);
                    break;
                case "airplane_mode":
                    command = "settings put global airplane_mode_on " + (isOn ? 1 : 0);
                    getHostDevice().executeShell(command, timeout);
                    break;
                default:
                    throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
            }
        } catch (InternalException e) {
            throw e;
        } catch (Exception e) {
            String error = "Failed to set connection " + option + " for device " + this.getDeviceInfo().getSerialNumber() + " to " + (isOn ? "On" : "Off");
            _log.error(error, e);
            throw new InternalException(e, error, InternalException.DEVICE_INTERACTION);
        }
    }

    @Override
    public boolean isConnectionEnabled(final String option) {
        long timeout = this.deviceInfo.isRemote() ? 5000L : 1000L;
        try {
            String result;
            String command;
            switch (option) {
                case "wifi":
                    command = "settings get global wifi_on";
                    result = getHostDevice().executeShell(command, timeout);
                    // Any value other than 0 counts as enabled; a null reply counts as disabled.
                    return result != null && !result.trim().equals("0");
                case "mobile_data":
                    command = "settings get global mobile_data";
                    result = getHostDevice().executeShell(command, timeout);
                    return result != null && !result.trim().equals("0");
                case "airplane_mode":
                    command = "settings get global airplane_mode_on";
                    result = getHostDevice().executeShell(command, timeout);
                    return result != null && !result.trim().equals("0");
                default:
                    throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
            }
        } catch (InternalException e) {
            throw e;
        } catch (Exception e) {
            String error = "Failed to get connection " + option + " for device " + this.getDeviceInfo().getSerialNumber();
            _log.error(error, e);
            throw new InternalException(e, error, InternalException.DEVICE_INTERACTION);
        }
    }


    public void closeChromeDriver() {
        if (chromeDriver != null) {
            try {
                chromeDriver.close();
            } catch (Exception e) {
                _log.error("Failed to close chrome driver", e);
            }
            // The reference is cleared even when close fails, so a later call does not retry the
            // close.
            chromeDriver = null;
        }
    }

    @Override
    public Object getControlObject() {
        return getHostDevice();
    }

    @Override
    public Screen getScreen(boolean withElements) {
        return getScreenImage(withElements);
    }

    @Override
    public Object getStream() {
        return getLogger();
    }

    @Override
    public Object findElementAt(Point point) {
        return getElementAt(point);
    }

    @Override
    public KeyEventHandler getReporter() {
        return getImageAgent();
    }

}
