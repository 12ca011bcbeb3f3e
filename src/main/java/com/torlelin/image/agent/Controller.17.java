package com.torlelin.image.agent;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpAllCodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.instrumentation.android.ApkSigner;
import com.torlelin.device.instrumentation.android.SigningCredentials;
import com.torlelin.device.screen.Screen;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.LocatorType;
import com.torlelin.image.agent.commands.app.LaunchAppCommand;
import com.torlelin.image.agent.commands.app.RunAppCommand;
import com.torlelin.imagestudio.model.BooleanPropertyHolder;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.image.agent.report.Reporter;
import com.torlelin.utils.Lazy;
import com.torlelin.utils.ThreadUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.translate.UnicodeEscaper;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Command controller for one device session: each command logs a line, runs on the device handler,
 * records the outcome in a command status and returns it as a response map. Most commands catch
 * every Throwable, so failures come back as error responses rather than exceptions.
 */
public class Controller implements ControllerInterface, ElementWaiter {
    /**
     * Evaluated once at class load: 2 when the project posts images in reports, else 0. It is
     * OR-ed into the response flags of the screen sync commands, so a later change to the project
     * setting has no effect until the class is reloaded.
     */
    private static final int CHANGE_SCREEN_OPERATION = (ProjectModel.getInstance()
        .isPostImagesInReportEnabled() ? 1 : 0) << 1;
    private static final Logger log = Logger.getLogger(Controller.class.getName());
    
    /**
     * Dump options built lazily on first use and then shared by every syncElements call.
     */
    private static final Lazy<DumpOptions> msDumpOptionsWhenXpathsUnknown = Lazy.of(
        () -> DumpOptions.builder().withDefaults().build()
    );

    /**
     * Static and public, so all controllers share one UI listener; it starts as a no-op listener
     * until one is assigned.
     */
    public static ControllerUI controllerUI = new NoOpImageListener();
    private int dragStartDelay = 0;
    /**
     * The value -1 is passed unchanged as both key delays to sendText.
     */
    private int keySendDelay = -1;
    /**
     * Click press time in milliseconds; 100 is also the value restored when -1 is passed to
     * setDefaultClickDownTime.
     */
    private int defaultClickDownTime = 100;
    private boolean supportCamera = false;
    private boolean ignoreAppProp = false;
    private boolean ocrIgnoreKeySensitive = true;
    private String defaultWebView = null;
    private int currentWindowId = -1;
    private int sensitivity = 0;
    private String textColor = null;
    /**
     * Boxed so that null can mean "not set"; both flags stay null until a setter runs.
     */
    private Boolean showImageInReport = null;
    private Boolean showImageInReportOnlyWhenError = null;
    private boolean addStepsToReport = true;
    /**
     * Stays null unless assigned, so setShowImageAsLink throws a NullPointerException if no
     * reporters were set.
     */
    private List<Reporter> reporters = null;
    /**
     * Static, so the package and version of the last install are shared by all controllers and
     * overwritten by each install.
     */
    private static String applicationPackage;
    private static String applicationVersion;

    @Override
    public synchronized HashMap<String, ?> setDragStartDelay(int delay) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("logLine", "Set drag start delay: " + delay);
        res.put("status", true);
        // The value -1 resets the delay to 0; every other value, including other negatives, is
        // stored as given.
        if (delay == -1) {
            this.dragStartDelay = 0;
        } else {
            this.dragStartDelay = delay;
        }

        return res;
    }

    @Override
    public synchronized int getDragStartDelay() {
        return dragStartDelay;
    }

    public HashMap<String, ?> setShowImageInReport(boolean showImage) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("logLine", "Set show image in report to: " + showImage);
        res.put("status", true);
        showImageInReport = showImage;
        // Sets both flags to the same value, so this also overwrites an earlier
        // setShowPassImageInReport choice.
        showImageInReportOnlyWhenError = showImage;
        return res;
    }

    @Override
    public HashMap<String, ?> setShowReport(boolean showReport) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("logLine", "Set show report to: " + showReport);
        res.put("status", true);
        addStepsToReport = showReport;
        return res;
    }

    @Override
    public Map<String, ?> setShowPassImageInReport(final boolean showPassImageInReport) {
        // Unlike most commands, this one reports through its own local status; the response is
        // built from that status rather than the shared one.
        disableSt();
        final CommandStatus st = new CommandStatus();
        
        setCommandLogLine(st, "Set show pass image in report to: " + showPassImageInReport);
        setShowPassImageInReportInt(showPassImageInReport, st);
        
        return buildResponseWithSt(st, 0);
    }

    private void setShowPassImageInReportInt(boolean showPassImageInReport, final CommandStatus st) {
        st.setStatus(true);
        showImageInReportOnlyWhenError = showPassImageInReport;
    }

    public HashMap<String, ?> setShowImageAsLink(boolean showImageAsLink) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("logLine", "Set show image as link to: " + showImageAsLink);
        res.put("status", true);
        for (Reporter reporter: reporters) {
            reporter.setImageAsLink(showImageAsLink);
        }

        return res;
    }

    @Override
    public HashMap<String, ?> setDefaultClickDownTime(int downTime) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("logLine", "Set default click down time: " + downTime);
        res.put("status", true);
        // The value -1 restores the 100 ms default instead of being stored.
        if (downTime == -1) {
            this.defaultClickDownTime = 100;
        } else {
            this.defaultClickDownTime = downTime;
        }
        return res;
    }

    public HashMap<String, ?> setOcrIgnoreCase(boolean ignoreCase) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("logLine", "Set OCR ignore case to: " + ignoreCase);
        res.put("status", true);
        ocrIgnoreKeySensitive = ignoreCase;
        return res;
    }

    @Override
    public Map<String, ?> reboot(int timeout) {
        try {
            checkStop();

            String logStr = "Reboot " + getAppTitle();

            // Reboot always waits at least 40000 ms. For example, a request for 10000 is raised to
            // 40000, and a warning is appended to the log line.
            if (timeout < 40000) {
                String warning = "Requested timeout " + timeout + " too short, timeout set to " + 40000;
                log.warn(warning);
                timeout = 40000;
                logStr += ".\n" + warning;
            }

            setCommandLogLine(getSt(), logStr);
            boolean returnedFromBoot = getUiHandler().waitForDevice(timeout);
            getSt().setStatus(returnedFromBoot);
            if (!returnedFromBoot) {
               getSt().setErrorMessage("Timed out waiting for device to return after reboot");
            }
            return buildResponse(5);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to reboot the device", 1);
        }
    }

    /**
     * Installs without keeping the app data and without a custom keystore.
     */
    public Map<String, ?> install(String name, boolean resign) {
        return install(name, resign, false);
    }

    private boolean isCameraSupport() {
    	// Once ignoreAppProp is set, the supportCamera field wins over the project's camera
    	// property, which defaults to false.
    	if (ignoreAppProp) {
    		return supportCamera;
    	}
        BooleanPropertyHolder cameraProp = new BooleanPropertyHolder(ProjectProperty.ANDROID_INSTRUMENTATION_CAMERA, false);
    	return cameraProp.get().booleanValue();
    }

    @Override
    public Map<String, ?> install(String name, boolean resign, boolean keepData) {
        return installWithCustomKeystore(name, resign, keepData, null, null, null, null);
    }

    @Override
    public Map<String, ?> installWithCustomKeystore(final String inName, final boolean resign, final boolean keepData, final String keystoreLocation,
                                                    final String keystorePass, final String keyAlias, final String keyPass) {

        String name = inName;

        // This local status is only marked failed in the catch block; the log line and the
        // response use the shared status from getSt().
        CommandStatus st = new CommandStatus();
		SigningCredentials credentials = null;
		String logAppend = "";
        try {

            // A custom keystore only applies with resign=true: it is validated before any device
            // work, and any validation error is reported as user input error "Invalid keystore". A
            // keystore without resign is rejected.
            if (keystoreLocation == null || keystoreLocation.isEmpty()) {
                setCommandLogLine(getSt(), "Install " + name);
            } else {
                setCommandLogLine(getSt(), "Install " + name + " signed with the keystore: " + keystoreLocation);
                if (resign) {
                    try {
                        final String localKeystorePath = getLocalPathFromClientPath(keystoreLocation);
                        ApkSigner.validateKeystore(localKeystorePath, keystorePass, keyAlias, keyPass);
                        credentials = new SigningCredentials(localKeystorePath, keystorePass, keyAlias, keyPass);
                    } catch (Exception e) {
                        log.error("Invalid keystore was received", e);
                        throw new InternalException(null, "Invalid keystore", InternalException.USER_INPUT_ERROR);
                    }
                } else {
                    log.error("Application re-sign is not supported yet without instrumenting the application");
                    throw new InternalException(null, "Application re-sign is not supported ,yet, without instrumenting the application", InternalException.USER_INPUT_ERROR);
                }
            }

            // Install needs a device that is processing; this check runs before the path is
            // resolved and before any command executes.
            if (!DeviceManager.getInstance().findDeviceBySerial(getAppTitle()).isProcessing()) {
                return buildInternalExceptionResponse(getSt(), new InternalException(null, "Can not install application without USB connection", InternalException.USER_INPUT_ERROR), "Can not install application without USB connection");
            }

            // The client path is mapped to a local path only after validation, so errors before
            // this point still show the name as the client passed it.
            name = getLocalPathFromClientPath(name);

            checkStop();
            // The launch command result supplies the installed package and version. They are read
            // as Strings and become null when the keys are missing.
            Map<String, ?> res = executeCommand(new LaunchAppCommand(getSt(), 5, name, resign, keepData, isCameraSupport(), credentials));
            applicationPackage = (String) res.get("Package");
            applicationVersion = (String) res.get("Version");
            return res;
        } catch (Throwable ex) {
            st.setStatus(false);
            log.error("Failed to install application: " + name + "; " + ex.getMessage());
            return buildExceptionResponse(ex, "Failed to install application: " + name + "; " + ex.getMessage());
        }
    }

    @Override
    public Map<String, ?> applicationClearData(String packageId) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Clear application data for " + packageId);
            
            getUiHandler().applicationClearData(packageId);
            
            getSt().setStatus(true);
            return buildResponse(5);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to clear the application data");
        }
    }

    @Override
    public Map<String, ?> applicationClose(String appTitle) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Close application " + appTitle);
            DeviceControl handler = getUiHandler();
            getSt().setFound(handler.applicationClose(appTitle));
            getSt().setStatus(true);
            return buildResponse(5);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to close the application");
        }
    }

    /**
     * Extracts language files from a given app into a given directory.
     **/
    public Map<String, ?> extractLanguageFiles(final String name, final String uiPath, final boolean allowOverwrite) {
        final String uiMessage = "Extract language files from " + name + " to " + uiPath + " (allowOverwrite=" + allowOverwrite + ")";
        setCommandLogLine(getSt(), uiMessage);

        try {
            checkStop();

            // A null result means nothing is reported about language files; an empty map produces
            // a "none found" text.
            final Map<String, String> langFiles = controllerUI.extractLanguageFiles(uiPath, name, allowOverwrite);

            if (langFiles != null) {
                if (langFiles.isEmpty()) {
                    getSt().setText("There are no language files for this application");
                } else {
                    final StringBuilder txt = new StringBuilder();
                    txt.append("Language files:");
                    for (final String key : langFiles.keySet()) {
                        txt.append("\n");
                        txt.append(langFiles.get(key));
                    }

                    getSt().setText(txt.toString() + "\n");
                }
            }

            // The error message is cleared so that a stale error from the listener does not appear
            // in a successful response.
            getSt().setStatus(true);
            getSt().setErrorMessage(null);

            final Map<String, Object> res = buildResponse(5);
            if (langFiles != null) {
                res.put("LanguageFiles", langFiles);
            }

            return res;
        } catch (Throwable ex) {
            getSt().setText(null);
            getSt().setStatus(false);
            // The original exception is not passed on; only its message text is kept in the error
            // message.
            return buildExceptionResponse(null, "Failed to extract language files. " + ex.getMessage());
        }
    }

    @Override
    public Map<String, ?> uninstall(String appId) {
        // Unlike install, the USB check here runs outside the try block, so a missing device
        // surfaces as an exception instead of an error response.
        setCommandLogLine(getSt(), "Uninstall " + appId);
        if (!DeviceManager.getInstance().findDeviceBySerial(getAppTitle()).isProcessing()) {
            return buildInternalExceptionResponse(getSt(), new InternalException(null, "Can not uninstall application without USB connection", InternalException.USER_INPUT_ERROR), "Can not uninstall application without USB connection");
        }

        try {
            checkStop();
            DeviceControl handler = getUiHandler();
            getSt().setFound(handler.uninstallApp(appId, true));
            getSt().setStatus(true);
            return buildResponse(5);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to uninstall the application");
        }
    }

    public Map<String, ?> listSelect(String listStart, String direction, int timeout, String target, String secondaryVal, int maxScrolls, String enter) {
        setCommandLogLine(getSt(), "Navigate list to find '" + target + "'");
        DeviceControl handler;
        // Null string arguments are turned into empty strings; an empty value means that step is
        // skipped.
        if (listStart == null) {
            listStart = "";
        }
        if (secondaryVal == null) {
            secondaryVal = "";
        }
        if (enter == null) {
            enter = "";
        }
        try {
            boolean gotActive = winActiveWait(getSt());
            getSt().setScreenshotOnce(getScreen(true));
            // A secondary value sets the OCR text color and fixes the sensitivity at 15. Both stay
            // on the controller and affect later commands.
            if (secondaryVal != null && !secondaryVal.isEmpty()) {
                this.textColor = secondaryVal;
                this.sensitivity = 15;
            }
            // If the window never becomes active, nothing is sent and the status is left as it
            // was.
            if (gotActive) {
                handler = getUiHandler();
                if (listStart != null && !listStart.isEmpty()) {
                    // The list start keys are sent maxScrolls times before the search begins, not
                    // once.
                    for (int i = 0; i < maxScrolls; i++) {
                        handler.sendText(listStart, getAppTitle(), this.currentWindowId, false, this.keySendDelay,
                            this.keySendDelay);
                    }
                }
                getSt().setStatus(true);
                // On each pass the code first looks for the target, then scrolls one step and
                // waits timeout/2 ms. For example, with timeout 2000 and 3 scrolls, it waits up to
                // 3 × 1000 ms in addition to the OCR waits. If maxScrolls is 0 or less, nothing is
                // searched and found stays false.
                for (int i2 = 0; i2 < maxScrolls; i2++) {
                    checkStop();
                    getSt().setElementLocation(
                        waitForElementInt("TEXT", target, 0, timeout, getWindow(), LocatorType.OCR, 0, null, this.textColor, null, CodeLoc.CL0062));
                    if (getSt().getElementLocation() != null) {
                        getSt().setFound(true);
                        break;
                    }
                    handler.sendText(direction, getAppTitle(), this.currentWindowId, false, this.keySendDelay, this.keySendDelay);
                    try {
                        // Interruption is ignored here; the loop continues with the next scroll.
                        Thread.sleep((long) (timeout / 2));
                    } catch (InterruptedException e) {
                    }
                }
                // The enter keys are sent only after the target has been found.
                if (getSt().isFound() && enter != null && !enter.isEmpty()) {
                    handler.sendText(enter, getAppTitle(), this.currentWindowId, false, this.keySendDelay, this.keySendDelay);
                }
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to select '" + target + "'", 5);
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> getProperty(String key) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Get property: " + key);
            // The key "app.path" is answered locally with the application base directory and never
            // reaches the device. A null property value becomes an empty string.
            if ("app.path".equalsIgnoreCase(key)) {
                getSt().setText(AppConfiguration.getApplicationBaseDir().getAbsolutePath());
            } else {
                DeviceControl handler = getUiHandler();
                getSt().setText(handler.getProperty(key));
                if (getSt().getText() == null) {
                    getSt().setText("");
                }
            }
            getSt().setStatus(true);
            return buildResponse(5);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get property");
        }
    }

    @Override
    public Map<String, ?> getDeviceProperty(String key) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Get device property: " + key);
            if ("app.path".equalsIgnoreCase(key)) {
                getSt().setText(AppConfiguration.getApplicationBaseDir().getAbsolutePath());
            } else {
                DeviceControl handler = getUiHandler();
                getSt().setText(handler.getProperty(key));
                if (getSt().getText() == null) {
                    getSt().setText("");
                }
            }
            getSt().setStatus(true);
            return buildResponse(5);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get device property");
        }
    }

    public Map<String, ?> getLastSMS(int timeout) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Get Last SMS");

            long startTime = System.currentTimeMillis();
            
            getSt().setText(getUiHandler().getLastSms(timeout));

            getSt().setStatus(true);
            // This is treated as a time-out only when no text came back before the timeout ran
            // out. A null result that arrives after the timeout still reports success.
            if (getSt().getText() == null &&
                    System.currentTimeMillis() - startTime < timeout) {
                getSt().setStatus(false);
                getSt().setErrorMessage("Time-out while waiting for an SMS - please check if there are SMS on the device.");
                return buildResponse(5);
            }

            return buildResponse(5);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get last SMS.");
        }
    }

    public Map<String, ?> getAllSms(int timeout) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Get All SMS");

            String[] messages = getUiHandler().getAllSmsMessages(timeout);

            StringBuffer buffer = new StringBuffer();
            int count = 1;

            // Each message is numbered from 1 in the text output; the raw messages are kept
            // separately as values.
            for (String sms : messages) {
                buffer.append("Sms number : " + count + "\n");
                buffer.append(sms + "\n");
                count = count + 1;
            }

            getSt().setValues(messages);
            getSt().setText("\n" + buffer.toString());
            getSt().setStatus(true);
            // The text always starts with "\n", so it is never null and this branch is never
            // taken.
            if (getSt().getText() == null) {
                getSt().setStatus(false);
                getSt().setErrorMessage("Timed-out while waiting for an SMS.");
                return buildResponse(5);
            }

            // Characters at 0xD800 and above are written as Unicode escapes in the returned values
            // only; the text built above keeps them unescaped.
            for (int i=0; i<getSt().getValues().length; i++) {
                getSt().getValues()[i] = UnicodeEscaper.above(0xD800).translate(getSt().getValues()[i]);
            }

            return buildResponse(5);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get all SMS.");
        }
    }

    public Map<String, ?> clearAllSms() {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Clear all SMS");

            getUiHandler().clearAllSms();
            getSt().setStatus(true);
            return buildResponse(5);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to clear SMS.");
        }
    }

    /**
     * Waits until two screenshots taken smallTime ms apart are similar by the given architecture
     * value. Reaching longTime still returns status true, with found set to false.
     */
    public Map<String, ?> sync(int smallTime, int architecture, int longTime) {

            try {
                setCommandLogLine(getSt(), "Synchronize screen");

                Screen screen1 = getScreen(false);
                getSt().setScreenshotOnce(screen1);
                long start = System.currentTimeMillis();
                while (true) {
                    checkStop();
                    if (System.currentTimeMillis() - start > longTime) {
                        getSt().setFound(false);
                        getSt().setStatus(true);
                        break;
                    }
                    ThreadUtils.sleep(smallTime);
                    Screen screen2 = getScreen(false);
                    boolean isSimilar = ImageUtils.isSimilarImage(screen2.getImage(), screen1.getImage(), architecture);
                    if (isSimilar) {
                        getSt().setFound(true);
                        getSt().setStatus(true);
                        break;
                    }
                    screen1 = screen2;
                }

                // The response flags are 1 | 4, plus 2 when images are posted in the report.
                return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
            } catch (Throwable err) {

                return buildExceptionResponse(err, "Failed to synch UI", 5);
            }

    }

    /**
     * The dump is polled every 500 ms regardless of intervalMilli. The UI counts as stable once no
     * change has been seen for intervalMilli. For example, with intervalMilli 1000, two unchanged
     * polls after the last change end the wait.
     */
    public Map<String, ?> syncElements(int intervalMilli, int timeoutMilli) {    
        int interval = 500;
        try {
            setCommandLogLine(getSt(), "Synchronize UI elements");
            getSt().setScreenshotOnce(getScreen(true));

            long start = System.currentTimeMillis();
            
            DeviceControl handler = getUiHandler();
            UiNode dump = handler.dump(msDumpOptionsWhenXpathsUnknown.get());
            // time of the last observed change in the UI dump
            long lastSnap = start;

            // The timeout must be longer than the required quiet time, or the wait could never
            // succeed.
            if (timeoutMilli > intervalMilli) {
            	while (true) {
                    if (dump == null) {
                        throw new InternalException(null, "Native dump could not be executed",
                            InternalException.DEVICE_INTERACTION);
                    }
                    checkStop();
                    if (System.currentTimeMillis() - start > timeoutMilli) {
                        getSt().setFound(false);
                        getSt().setStatus(true);
                        break;
                    }
                    ThreadUtils.sleep(interval);
                    UiNode dumpTmp = handler.dump(DumpAllCodeLoc.getInstance(), new String[0]);
                    // A null dump returned by a poll counts as a change, and on the next pass it
                    // triggers the "Native dump could not be executed" error.
                    if (!dump.equals(dumpTmp)) {
                        lastSnap = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - lastSnap >= intervalMilli) {
                        getSt().setFound(true);
                        getSt().setStatus(true);
                        break;
                    }
                    dump = dumpTmp;
                }               
                
            } else {
                buildErrorMessage("Timeout too short for the requested silent time");
            }
            return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
        } catch (Throwable err) {
            return buildExceptionResponse(err, "Failed to synch UI", 5);
        }
    }

    @Override
    public Map<String, ?> launch(String name, boolean reset, boolean allowDownloadFromCloud) {
        return nativeLaunch(name, reset, allowDownloadFromCloud);
    }

    public Map<String, ?> launch(String name, Map<String, ?> config) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Launch " + name);

            final AppMonitorRegistry appMonitorRegistry = createExecutionContext();
           
            // The config map is passed as a raw Map to fit the command's constructor.
            return executeCommand(new RunAppCommand(appMonitorRegistry, name, (Map) config, 5));
        } catch (InternalException exc) {
            return buildExceptionResponse(exc, exc.getMessage());
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Launch Application Command Failed.");
        }
    }

    @Override
    public Map<String, ?> getVisualDump(String type) {
        try {
        	checkStop();
            setCommandLogLine(getSt(), "Get visual dump: " + type);

            DumpType dumpType;
            // Accepts "web", "native" or "non-instrumented", ignoring case; any other value is
            // rejected as user input error. A null type throws an exception and is reported as a
            // failure.
            if (type.equalsIgnoreCase("web")) {
                dumpType = DumpType.WEB;
            } else {
                dumpType = null;
                if (type.equalsIgnoreCase("native")) {
                    dumpType = DumpType.APP;
                } else if (type.equalsIgnoreCase("non-instrumented")) {
                    dumpType = DumpType.OUT_APP;
                }
            }
            if (dumpType == null) {
                throw new InternalException(null, "Dump type is not supported: " + type, InternalException.USER_INPUT_ERROR);
            }
            DeviceControl handler = getUiHandler();
            // Requires the UI handler to be a Device; any other handler raises a
            // ClassCastException, which is reported as a failure.
            UiNode root = DumpFactory.createDump(dumpType, (Device) handler, defaultWebView);
            // The dump is prepared before the XML is serialized.
            root.prepare();
            Document document = root.toXml(false);
            getSt().setText(FileUtils.toString(document));
            getSt().setStatus(true);
            return buildResponse(5);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get visual dump.");
        }
    }

	@Override
	public Map<String, ?> startActivity(String activity, String inputID, String action, String data, String mimeType, String category, String launchFlags, String extras, boolean waitForLaunch, long timeoutMillis) {        
        try {
            checkStop();
            setCommandLogLine(getSt(), "start activity " + activity + "/" + inputID);
            
            getUiHandler().startActivity(activity, inputID, action, data, mimeType, category, launchFlags, extras, waitForLaunch, timeoutMillis);
            
            getSt().setStatus(true);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to start activity ");
        }
        return buildResponse(5);
    }

}
