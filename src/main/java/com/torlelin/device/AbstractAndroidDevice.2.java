package com.torlelin.device;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.torlelin.device.android.AdbExecutor;
import com.torlelin.device.android.AdbExecutor2;
import com.torlelin.image.ActionContext;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.injector.OrientationHandler;
import com.torlelin.image.agent.android.adb.screen.injector.UiAutomatorScreenInjector;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.ProjectSettings;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.recorder.SpecialKey;
import com.torlelin.device.screen.ScreenData2;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.NullProgressMonitor2;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ProgressListener;
import com.torlelin.utils.ThreadUtils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public abstract class AbstractAndroidDevice extends AbstractDevice implements AdbDevice {
    private static String LINE_SEPARATOR = OperatingSystemUtil.isOsx() ? "\r\n" : System.getProperty("line.separator");
    private static String NEW_LINE = "\n";
    private static final String errorTypeLabel = "Error type 3";

    protected long pollIntervalMillis = 100;
    protected boolean initialized = false;

    private boolean flickSwipeEnabled = false;

    private ChromeWebElement chromeTabTracker;
    protected UiAutomatorScreenInjector injector;
    private AdbExecutor adapter;
    protected double androidVersion = 0;
    private BufferedImage screenImage = null;
    protected String currentActivity = null;


    @Override
    public synchronized void resetState() {
        // Once an injector exists, resetState only wakes the screen. All setup below runs only
        // while injector is null.
        if (injector != null) {
            try {
                getChromeTabTracker().startStep("\t3.10 Wake Screen");
                injector.getCursor().wakeUp();
                getChromeTabTracker().completeStep("\t3.10 Wake Screen", "Success");
            } catch (Exception e) {
                getChromeTabTracker().failStep("\t3.10 Wake Screen", "Failure", e);
                throw e;
            }
        } else {
            try {
                getChromeTabTracker().startStep("\t 3.4 Init Multiplier");
                applyCoordinateMultipliers();
                getChromeTabTracker().completeStep("\t 3.4 Init Multiplier", "Success");

            } catch (Exception e) {
                // A multiplier failure is logged and initialisation continues.
                _log.error("Failed to init android multiplier", e);
                getChromeTabTracker().failStep("\t 3.4 Init Multiplier", "Failure", e);
            }
            initDeviceState();
            if (getHostDevice() != null) {
                try {
                    androidVersion = getScreenScale();
                    println("Device version: " + androidVersion);
                    boolean useNewUiAutomator = getBooleanProperty(ProjectProperty.USE_NEW_UIAUTOMAOTR);
                    // The new UIAutomator is turned off for versions below 4.3, even when the
                    // project property asks for it.
                    if (androidVersion < 4.3 && useNewUiAutomator) {
                        _log.warn("The new UIAutomator is only supported for Android 4.3 (API level 18) or higher. ");
                        _log.info("Will use old UIAutomator instead.");
                        useNewUiAutomator = false;
                    }
                    injector = new UiAutomatorScreenInjector(getDeviceInfo(), isEmulator3(), useNewUiAutomator);
                    initUiAutomator();
                    boolean isRedToBlue = false;
                    String redToBlueString = getDeviceProperty("redtoblue");
                    // redtoblue and fast.screen are on only when set to "true". png is on unless
                    // set to "false".
                    if ("true".equalsIgnoreCase(redToBlueString)) {
                        isRedToBlue = true;
                    }

                    String screenBuffer = getDeviceProperty("screen.buffer");
                    boolean isPng = true;
                    String isPngString = getDeviceProperty("png");
                    if ("false".equalsIgnoreCase(isPngString)) {
                        isPng = false;
                    }

                    boolean isFastScreen = false;
                    String fastScreenString = getDeviceProperty("fast.screen");
                    if ("true".equalsIgnoreCase(fastScreenString)) {
                        isFastScreen = true;
                    }

                    configureInjector(isPng, isRedToBlue, screenBuffer, isFastScreen,
                            getScreenInjector().getPortraitTransform(), getScreenInjector().getLandscapeTransform(),
                            isChromeReady(), getInjectorOptions(), getInjectorFlags());
                    applyScreenSettings();
                    String flickSwipeString = getDeviceProperty("native.click");
                    // native.click changes flickSwipeEnabled only when the property is present;
                    // otherwise the earlier value stays.
                    if (flickSwipeString != null) {
                        flickSwipeEnabled = "true".equalsIgnoreCase(flickSwipeString);
                    }

                } catch (Exception e) {
                    throw new InternalException(e, "Failed to init Android deviceController", InternalException.OPERATION_FAILURE);
                }
                try {
                    getChromeTabTracker().startStep("\t 3.9 Run Injector");
                    if (getDeviceState() != null && getDeviceState().getView() != null) {
                        getDeviceState().getView().setInjector(injector, null);
                    }
                    // A usable device goes to Open; otherwise it is left in Ready.
                    if (isUsable()) {
                        setDeviceState(DeviceStatus.Open);
                    } else {
                        setDeviceState(DeviceStatus.Ready);
                    }

                    this.running = true;
                    onInjectorStarted();
                    getChromeTabTracker().completeStep("\t 3.9 Run Injector", "Success");
                } catch (Exception e) {
                    // On start failure, the injector is closed and cleared, so the next resetState
                    // call goes back through full initialisation. Forwards are removed so a later
                    // attempt can re-create them.
                    injector.close();
                    injector = null;
                    removeAdbForwards();
                    getChromeTabTracker().failStep("\t 3.9 Run Injector", "Failure", e);
                    // failed to start, throw exception:
                    throw new RuntimeException(e);
                }

            }
            // Set from the chrome driver property on every full-initialisation pass, whether or
            // not a host device was present.
            initialized = DeviceProperty2.USE_CHROME_DRIVER.readAsBooleanProperty(getDeviceInfo());
        }
    }

    protected synchronized void initDeviceState() {
        // Services are set up only when there is no session yet. Local services are skipped in
        // external mode, and remote services are added for remote devices.
        if (deviceSession == null) {
            if (!DeviceRegistry.getInstance().isExternalMode()) {
                initLocalServices();
            }
            if (getDeviceInfo().isRemote()) {
                initRemoteServices();
            }
        }
    }

    @Override
    public boolean isEmulator3() {
        // Requires both version 4.1 or higher and the project's UIAUTOMATOR_ENABLE property.
        return androidVersion >= 4.1 && getBooleanProperty(ProjectProperty.UIAUTOMATOR_ENABLE);
    }

    /**
     * Removes the adb port forwards registered for this device (local devices only).
     */
    private void removeAdbForwards() {
        if (adapter == null) {
            return;
        }
        // Forwards are only managed for local devices; remote devices return without changes.
        if (deviceInfo.isRemote()) {
            return;
        }
        String forwardList = null;
        try {
            forwardList = adapter.execute(new String[]{"forward", "--list"});
        } catch (Exception e) {
            _log.error("Could not execute adb forward --list command", e);
        }
        // Failing to list forwards is only logged, and the method then removes nothing.
        if (forwardList != null && !forwardList.trim().isEmpty()) {
            // adb output lines are normalised to "\n" before splitting. LINE_SEPARATOR is "\r\n"
            // on macOS and the platform separator elsewhere.
            for (String line : forwardList.replace(LINE_SEPARATOR, NEW_LINE).split(NEW_LINE)) {
                // Each forward line starts with this device's serial. The second space-separated
                // field is the local end, and that is what gets removed. Lines for other devices
                // are left alone.
                if (line.startsWith(getDeviceInfo().getSerialNumber())) {
                    String[] parts = line.split(" ");
                    if (parts != null && parts.length >= 2) {
                        try {
                            getAdbShell().execute(new String[]{"forward", "--remove", parts[1]});
                        } catch (Exception e) {
                            _log.warn("failed to remove forwarding for " + parts[1], e);
                        }
                    }
                }
            }
        }
    }

    private void setOrientation(final Orientation orientation, boolean init) {
        getInjectorOrInit(init).setCaptureEnabled(false);
        // If the cursor fails to apply the orientation, a key send is tried as a fallback, but
        // only in instrumentation mode; otherwise this throws at once.
        if (getInjectorOrInit(init) != null && !getInjectorOrInit(init).getCursor().applyOrientation(orientation.getKeyName())) {
            if (!isInstrumentationMode()) {
                throw new InternalException(null, "Failed to set orientation to " + orientation,
                        InternalException.DEVICE_INTERACTION);
            }
            try {
                sendKeys(orientation.getKeyName(), (ControllerInterface) null, (ActionContext) null);
            } catch (final Exception e) {
                throw new InternalException(null, "Failed to set orientation to " + orientation,
                        InternalException.DEVICE_INTERACTION);
            }
        }
        // Capture options follow the new orientation only for fixed orientations; auto-rotate
        // leaves them as they were.
        if (!orientation.isAutoRotate()) {
            getInputInjector().setCaptureOptions(orientation.isLandscape(), deviceInfo.isRemote());
        }
    }

    @Override
    public void openUrl(String url) {
        _log.info("open url: " + url);
        runAdbCommand("am start -a android.intent.action.VIEW -d " + quoteShellArgument(url), null);
    }

    private static String quoteShellArgument(String value) {
        if (value == null) {
            return "''";
        }
        // Wraps the value in single quotes so the device shell passes it as one word. An embedded
        // quote closes the quoted string, adds an escaped quote, and reopens it: it's becomes
        // 'it'\''s'. A null value becomes an empty quoted argument.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public void tapRepeat(String locator, int locatorIndex, int x, int y, int count, boolean isNative, int intervalms) {
        // A count of zero returns before waking the screen. A negative count also sends nothing,
        // because the loop body never runs.
        if (count == 0) {
            return;
        }
        injector.getCursor().wakeUp();
        for (int i = 0; i < count; i++) {
            try {
                // Intervals of 300 ms or more always use the caller's interval between clicks.
                // Shorter intervals send plain clicks, except for the double-tap case.
                if (intervalms < 300) {
                    // A fast double tap (count 2, interval under 300 ms) is sent as one
                    // clickWithDelay using pollIntervalMillis. The i++ then skips the second pass,
                    // so the device gets exactly one delayed-click call rather than two separate
                    // clicks.
                    if ((count == 2) && i < (count - 1)) {
                        getInjectorOrInit(true).getCursor().clickWithDelay(x, y, pollIntervalMillis);
                        i++;
                    } else {
                        getInjectorOrInit(true).getCursor().click(x, y);
                    }
                } else {
                    getInjectorOrInit(true).getCursor().clickWithDelay(x, y, intervalms);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void drag(int startX, int startY, int endX, int endY, int steps, long duration) {
        UiAutomatorScreenInjector i = getInjectorOrInit(true);
        i.getCursor().wakeUp();
        i.getCursor().drag(startX, startY, endX, endY, steps, duration, !isScreenOn(), injector.getPreferredSize());
    }

    @Override
    public ArrayList<String> listDeviceNames() {
        return null;
    }

    @Override
    public int getLastExitCode() {
        return -1;
    }

    @Override
    public void ignoreEvent(String eventName, int value) {
    }

    public String runAdb(String command, String args, int timeout) {
        return execAdb(command, args, true, timeout);
    }

    @Override
    public String runAdbCommand(String command, String args) {
        getAdbShell();
        return execAdb(command, args, true, 10 * 1000);
    }

    public String execAdb(String command, String args, boolean debug, final int timeout) {
        String result;
        String commandId = command;
        if (args != null) {
            commandId = commandId + " " + args;
            commandId.trim();
        }
        if (debug) {
            _log.debug("adb run: " + commandId);
        }
        // Only commands beginning with "adb " run through the adb executor, with args split into
        // an array. Everything else runs as a device shell command with a fixed 60-second timeout,
        // and the timeout parameter is not used there.
        if (commandId.startsWith("adb ")) {
            try {
                String[] argsList = split(args);
                getAdbShell();
                // Timeouts of 10 seconds or less fall back to runAdbArgs, which always uses 10
                // seconds.
                if (timeout > 10000) {
                    result = runAdbWithTimeout(timeout, argsList);
                } else {
                    result = runAdbArgs(argsList);
                }
            } catch (IOException e) {
                _log.error("Exception caught", e);
                throw new RuntimeException(e);
            }
        } else {
            result = runShell(commandId, 60 * 1000);
        }

        if (debug) {
            _log.debug("adb result: " + result);
        }
        return result;
    }

    public String getPackagePath(String packageName) {
        getAdbShell();
        String result = runShell(packageName, 10 * 1000);
        return result;
    }


    public String runAdbArgs(String... args) {
        getAdbShell();
        return runAdbWithTimeout(10 * 1000, args);
    }

    public String runAdbWithTimeout(long timeout, String... args) {
        return runAdbWithEnv(timeout, NullProgressMonitor2.getInstance(), args);
    }

    public String runAdbWithEnv(long timeout, ProgressListener progressListener, String... args) {
        AdbExecutor adb = getAdbShell();
        return adb.executeWithTimeoutAndListener(timeout, progressListener, args);
    }

    public String runShell(String packageName, int timeOutMilli) {
        try {
            String res = getHostDevice().executeShell(packageName, timeOutMilli);
            // Only the first 100 characters of the output are logged.
            _log.debug("Run adb shell output:" + (res != null && res.length() >= 100 ? res.substring(0, 100) : res));
            return res;
        } catch (TimeoutException e) {
            _log.error("Error executing command: " + packageName, e);
        } catch (ShellCommandUnresponsiveException e) {
            _log.error("Error executing command: " + packageName, e);
        } catch (AdbCommandRejectedException e) {
            _log.error("Error executing command: " + packageName, e);
        } catch (Exception e) {
            _log.error("Error executing command: " + packageName, e);
        }
        // Every failure is logged and turned into null, so callers must handle a null result.
        return null;
    }

    public String runAdbShellArgs(String... args) {
        String ret = getInjectorOrInit(true).getCursor().executeCommand(args);
        if (ret == null) {
            // Reached only when the injector's command channel returns null. In that case, "shell"
            // is prepended unless it is already the first argument, so adb runs the command on the
            // device.
            if (args != null && args.length > 0 && !args[0].equalsIgnoreCase("shell")) {
                String[] argsWithShell = new String[args.length + 1];
                argsWithShell[0] = "shell";
                for (int i = 0; i < args.length; i++) {
                    argsWithShell[i + 1] = args[i];
                }
                ret = adapter.execute(argsWithShell);
                return ret;
            }
            ret = adapter.execute(args);
            return ret;
        }
        return ret;
    }

    private void runScript(String script) {
        try {
            ProjectSettings projectSettings = ProjectModel.getInstance().getProject();
            String tmpDir = getDeviceProperty("script.dir");
            // Script directory order: the device property, then the project tmp.dir, then /sdcard.
            if (tmpDir == null) {
                tmpDir = projectSettings.getProperty6("tmp.dir");
            }
            if (tmpDir == null) {
                tmpDir = "/sdcard";
            }
            sendScript(script, tmpDir);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean hasTextInputMethod() {
        try {
            String keyboardInfo = runAdbShellArgs("shell", "dumpsys", "input_method");
            String windowInfo;
            try (BufferedReader reader = new BufferedReader(new StringReader(keyboardInfo))) {
                while ((windowInfo = reader.readLine()) != null) {
                    windowInfo = windowInfo.trim();
                    if (windowInfo.startsWith("inputType=")) {
                        break;
                    }
                }
            }
            // If no "inputType=" line is found, the loop ends with null, and that counts as having
            // a text input method. Only an explicit "inputType=0x0 " line (with the trailing
            // space) means there is none.
            return windowInfo == null || !windowInfo.startsWith("inputType=0x0 ");
        } catch (Exception ignored) {
        }
        _log.debug("Tried to find out the input type and failed.");
        // Any failure, such as a null dumpsys result, is swallowed and reported as no text input
        // method.
        return false;
    }

    @Override
    public boolean pressKey(String keyName) {
        try {
            if (DeviceKey.HOME.matchString(keyName)) {
                getInjectorOrInit(true).getCursor().sendKeys("{home}", 0, true);
                // Home and back clear the screen injector's configured flag.
                getScreenInjector().setConfigured(false);
            } else if (DeviceKey.CHANGE_ORIENTATION.matchString(keyName)) {
                if (getScreenInjector().isLandscape()) {
                    setOrientation(Orientation.PORTRAIT, true);
                } else {
                    setOrientation(Orientation.LANDSCAPE, true);
                }
            } else if (DeviceKey.LANDSCAPE.matchString(keyName)) {
                setOrientation(Orientation.LANDSCAPE, true);
            } else if (DeviceKey.PORTRAIT.matchString(keyName)) {
                setOrientation(Orientation.PORTRAIT, true);
            } else if (DeviceKey.RECENT_APPS.matchString(keyName)) {
                waitForReady();
            } else if (DeviceKey.UNLOCK.matchString(keyName)) {
                unlockDevice2();
            } else if (DeviceKey.BACK.matchString(keyName)) {
                getInjectorOrInit(true).getCursor().sendKeys("{esc}", 0, true);
                getScreenInjector().setConfigured(false);
            } else if (DeviceKey.WAKE.matchString(keyName)) {
                getInjectorOrInit(true).getCursor().sendKeys("{wake}", 0, true);
            } else if (DeviceKey.MENU.matchString(keyName)) {
                getInjectorOrInit(true).getCursor().sendKeys("{menu}", 0, true);
            } else if (DeviceKey.PASTE.matchString(keyName)) {
                getInjectorOrInit(true).getCursor().sendKeys("{paste}", 0, true);
            } else if (DeviceKey.VOLUME_UP.matchString(keyName)) {
                getInjectorOrInit(true).getCursor().sendKeys("{volume_up}", 0, true);
            } else if (DeviceKey.VOLUME_DOWN.matchString(keyName)) {
                getInjectorOrInit(true).getCursor().sendKeys("{volume_down}", 0, true);
            } else if (DeviceKey.POWER.matchString(keyName)) {
                // Power is sent as a raw adb key event rather than through the cursor.
                runAdbArgs("shell", "input", "keyevent", "26");
            } else {
                return false;
            }
        } catch (final Exception e) {
            _log.error("Failed to perform " + keyName, e);
            throw new RuntimeException(e);
        }
        return true;
    }

    @Override
    public synchronized void setLogName(String logName) {
        try {
            getInjectorOrInit(true).getCursor().injectText(logName);
        } catch (Exception e) {
            _log.error("Failed to inject text " + logName + " to device");
        }
    }

    @Override
    public synchronized void performAction(String action, String logName, int delay, boolean isNative, int pressLength, int numberOfFingers) {

        injector.getCursor().wakeUp();
        if (action.toLowerCase().startsWith("{event:")) {
            // Strips the "{event:" prefix and the final character: "{event:login}" gives "login",
            // which is read from events/login.event under the project base directory.
            final String eventName = action.substring(7, action.length() - 1);
            final File eventsDir = new File(ProjectModel.getInstance().getProject().getBaseDirectory(), "events");
            final File eventFile = new File(eventsDir, eventName + ".event");
            if (!eventFile.exists()) {
                throw new RuntimeException("File: " + eventFile.getAbsolutePath() + " is not found");
            }
            String script;
            try (FileInputStream input = new FileInputStream(eventFile)) {
                script = FileUtils.read(input);
            } catch (final Exception e) {
                _log.error("Exception caught", e);
                throw new RuntimeException(e);
            }
            runScript(script);
        } else if (!action.startsWith("{") || !pressKey(DeviceKey.parseOldAction(action))) {
            if (action.toLowerCase().startsWith("{portrait_") || action.toLowerCase().startsWith("{landscape_")) {
                if (action.toLowerCase().startsWith("{portrait_")) {
                    // The rotation token is the text between the first underscore and the last
                    // "}". For example, "{portrait_90}" gives "90". Portrait unlocks the injector
                    // and landscape locks it before the transform is stored.
                    final Rotation rotation = OrientationHandler
                            .parseTransform(action.substring(1, action.lastIndexOf("}")).split("_")[1].trim());
                    getInjectorOrInit(true).setLocked(false);
                    getScreenInjector().setPortraitTransform(rotation, getInjectorOrInit(true).getState());
                } else if (action.toLowerCase().startsWith("{landscape_")) {
                    final Rotation rotation = OrientationHandler
                            .parseTransform(action.substring(1, action.lastIndexOf("}")).split("_")[1].trim());
                    getInjectorOrInit(true).setLocked(true);
                    getScreenInjector().setLandscapeTransform(rotation, getInjectorOrInit(true).getState());
                }
            } else if (action.toLowerCase().startsWith("{closekeyboard}")) {
                closeKeyboard();
            } else if (action.toLowerCase().startsWith("{keyboard:")) {
                // Strips "{keyboard:" (10 characters) and the final brace: "{keyboard:abc}" types
                // "abc".
                String text = action.substring(10, action.length() - 1);
                boolean keyboardOpen = false;
                // Waits up to five checks, one second apart, for the keyboard to appear. If it
                // never shows, this fails rather than typing into nothing.
                for (int i = 0; i < 5; i++) {
                    if (isKeyboardOpen()) {
                        keyboardOpen = true;
                        break;
                    }
                    ThreadUtils.sleep(1000L);
                }
                if (!keyboardOpen) {
                    throw new InternalException(null, "Wait for keyboard open timeout", InternalException.OPERATION_FAILURE);
                }
                getInjectorOrInit(true).typeText(text);
            } else if (action.toLowerCase().startsWith(SpecialKey.WEB_BACK.getSpecialEvent().toLowerCase())) {
                // Goes back through the page's JavaScript history and waits up to 30 seconds. A
                // missing or unsuccessful result is an error.
                JSResult response = JSResult.createJSResult(waitForText("", 0, "window.history.back();", 30000L));
                if (response == null || !response.isSucceed()) {
                    throw new InternalException(null, "Unable to navigate back", InternalException.OPERATION_FAILURE);
                }
            } else {
                // A delay of -2 is the one value that passes false as the last sendKeys argument.
                getInjectorOrInit(true).getCursor().sendKeys(action, pressLength, delay != -2);
            }
        }

    }

    /**
     * Send the provided {@link HardwareKey} to the device
     *
     * @param key {@link HardwareKey} to press.
     */
    @Override
    public boolean canHandle(HardwareKey key) {
        performAction(key.getAutomatorValue(), null, -1, false, 0, 0);
        return true;
    }

    /**
     * Sends the provided {@link HardwareKey} twice through adb shell; fails if adb prints anything.
     *
     * @param key {@link HardwareKey} to send.
     */
    @Override
    public boolean canHandleAll(HardwareKey key) {
        String result = runAdbShellArgs("shell", "input", "keyevent", key.getDefaultValue(), key.getDefaultValue());
        // Any output from adb input keyevent is treated as an error message. An empty result means
        // success, and a null result throws here.
        if (!result.isEmpty()) {
            throw new InternalException(null, result, InternalException.OPERATION_FAILURE);
        } else {
            return true;
        }
    }

    /**
     * Long-presses the provided {@link HardwareKey} through adb shell; fails if adb prints anything.
     *
     * @param key {@link HardwareKey} to long-press.
     * @return true once the key was sent.
     */
    @Override
    public boolean canRecord(HardwareKey key) {
        String result = runAdbShellArgs("shell", "input", "keyevent", "--longpress", key.getDefaultValue());
        // Same rule as above: empty output is success, and any text is raised as the failure.
        if (!result.isEmpty()) {
            throw new InternalException(null, result, InternalException.OPERATION_FAILURE);
        } else {
            return true;
        }
    }

    @Override
    public boolean sendKey(KeyEvent e) {
        try {
            String key;
            key = getInjectorOrInit(true).getKeyCharacter(e);
            if (key == null) {
                return false;
            }
            performAction(key, null, -1, false, 0, 0);
            return true;
        } catch (Exception ex) {
            _log.error("Failed to send KeyType event: ", ex);
        }
        return false;
    }

    @Override
    public void onTouchEvent(String text, int x, int y, int i, int i1) {
    }

    @Override
    public Rectangle getDeviceBounds(String extention, int quality) {
        final UiAutomatorScreenInjector injector = getInjectorOrInit(true);
        if (injector == null) {
            // With no injector, an empty rectangle at 0,0 is returned.
            return new Rectangle();
        }
        final Dimension size = injector.getPreferredSize();
        return new Rectangle(0, 0, size.width, size.height);
    }

    public ScreenData2 getScreenImage(boolean isCompress) {
        try {
            // resetState runs first so that a missing injector gets a chance to initialise before
            // the frame is taken.
            resetState();
            if (getInjectorOrInit(true) == null) {
                // With no injector, the last captured frame is reused and overwritten with the
                // disconnected image, keeping its size. Before any frame exists, the disconnected
                // image is returned directly.
                if (screenImage != null) {
                    Graphics g = screenImage.getGraphics();
                    g.drawImage(getDeviceState().getView().getPanel().getDisconnectedImage(), 0, 0, null);
                    g.dispose();
                    return new ScreenData2(screenImage, -1, this);
                } else {
                    return new ScreenData2(getDeviceState().getView().getPanel().getDisconnectedImage(), -1, this);
                }
            }
            ScreenData2 screenImageRoot = new ScreenData2(injector, isCompress, -1);
            // Keeps the latest frame so that a later disconnected view can draw over it.
            screenImage = screenImageRoot.getImage();

            return screenImageRoot;
        } catch (final Exception e) {
            _log.error("failed to get screen", e);
            throw new InternalException(e, "Failed to get screen", InternalException.DEVICE_INTERACTION);
        }
    }

    public AdbExecutor getAdbShell() {
        // Created lazily on first use. Remote devices get a shell executor through the host
        // device, and local ones use the configured adb path.
        if (adapter == null) {
            synchronized (this) {
                if (deviceInfo.isRemote()) {
                    adapter = new AdbShellExecutor(deviceInfo.getAdbSerial(), deviceInfo.getRemoteHost(), getHostDevice());
                } else {
                    adapter = new AdbExecutor2(deviceInfo.getAdbSerial(), StudioConfiguration.getInstance2().getAdbPath());
                }
            }
        }
        return adapter;
    }
}
