package com.torlelin.image.agent;
import com.torlelin.cloudserver.api.NotEnoughTokensException;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.FoundElement;
import com.torlelin.image.LocatorType;
import com.torlelin.image.WindowsDesktopDevice;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.report.ReportSession;
import com.torlelin.image.agent.report.Reporter;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.Scene;
import com.torlelin.imagestudio.model.SceneManager;
import com.torlelin.imagestudio.commands.Parameter2;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.licenseutil.LicenseUtils;
import com.torlelin.recorder.ScreenViews;
import com.torlelin.report.model.TransactionTracker;
import com.torlelin.utils.NullProgressMonitor2;
import com.torlelin.utils.ThreadUtils;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.text.translate.UnicodeEscaper;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, ElementWaiter {
    // response flag bits
    private static final int CHANGE_SCREEN_OPERATION = (ProjectModel.getInstance().isEnabled() ? 1 : 0) << 1;
    private static final int SCROLL_TO_FIND_OPERATION = (ProjectModel.getInstance().isEnabled() ? 1 : 0) << 5;
    private static final Logger log = Logger.getLogger(Controller.class.getName());
    private int keySendDelay = -1;
    private int keyToKeyDelay = -1;
    private int defaultClickDownTime = 100;
    private boolean inRecovery = false;
    private boolean clientReleased = false;
    private String clientID = null;
    private DeviceGenericInfo deviceGenericInfo = null;
    private PostScreenGrabber prevGrabber = null;
    private Date monitorStartTime = null;
    private String appTitle1;
    private int appX = -1;
    private int appY = -1;
    private int appWidth = -1;
    private int appHeight = -1;
    private int currentWindowId = -1;
    private ReportSession reportCollector;
    private TransactionTracker mTxManager = new TransactionTracker();
    private int ocrZoom = -1;
    private String ocrTrainingPath = null;
    private String textColor = null;
    String textColor2 = null;
    private Boolean showImageInReport = null;
    private Boolean showImageInReportOnlyWhenError = null;
    private boolean addStepsToReport = true;
    private List<Reporter> reporters = null;
    private List<Parameter2> currentCommandParams = null;
    private static String applicationPackage;

    private static String applicationVersion;

    /**
     * Alternates between looking for iFile2 (500 ms per try) and clicking iFile1 until iFile2
     * appears or timeout ms pass. If the click target is missing, the loop fails at once. The
     * "nclick:" prefix is stripped on the first pass and requests element-level clicking; for web
     * elements it also switches the search mode to 2.
     */
    public Map<String, ?> pressWhileNotFound(String zone, String iFile1, int index1, String iFile2, int index2, int timeout, int interval) {
        boolean isNew = false;
        boolean isWebElem = false;
        iFile2 = modifyElementNameIfNeeded(iFile2);
        setCommandLogLine(getSt(), "Press on: '" + iFile1 + "' while '" + iFile2 + "' not found in zone: " + zone);
        try {
            LocatorType checkZone1 = checkZoneAndElement(zone, iFile1);
            LocatorType checkZone2 = checkZoneAndElement(zone, iFile2);
            if (winActiveWait(getSt())) {
                long startWait = System.currentTimeMillis();
                while (true) {
                    if (System.currentTimeMillis() - startWait > timeout) {
                        getSt().setStatus(false);
                        getSt().setErrorMessage("Timeout while waiting for element: '" + iFile2);
                        log.debug("Operation timeout");
                        break;
                    } else {
                        log.debug("Search for " + iFile2);
                        getSt().setElementLocation(waitForElementInt(zone, iFile2, index2, 500, getWindow(), checkZone2, 0, null, textColor, null, CodeLoc.CL0059));
                        if (getSt().getElementLocation() != null) {
                            log.debug("Find and quit " + iFile2);
                            getSt().setStatus(true);
                            break;
                        }
                        log.debug("Didn't find " + iFile2);
                        if (iFile1 != null && iFile1.toLowerCase().startsWith("nclick:")) {
                            isNew = true;
                            iFile1 = iFile1.substring("nclick:".length());
                            log.debug("Will use nclick");
                        }
                        if (isNew && checkZone1.equals(LocatorType.WEB)) {
                            isWebElem = true;
                        }
                        FoundElement element = waitForElementInt(zone, iFile1, index1, 500, getWindow(), checkZone1, isWebElem ? 2 : 0, null, textColor, null, CodeLoc.CL0060);
                        if (element == null) {
                            log.debug("Click element wasn't found " + iFile1);
                            getSt().setStatus(false);
                            buildElementNotIdentifiedErrorMessage(iFile1);
                            break;
                        }
                        if (getUiHandler().supportsElementClick() || isNew) {
                            if (element.getElement() != null) {
                                element.getElement().click();
                            } else {
                                getUiHandler().click(getAppTitle(), currentWindowId, element.getAnchor().x, element.getAnchor().y, 1, false, defaultClickDownTime);
                            }
                        } else {
                            getUiHandler().click(getAppTitle(), currentWindowId, element.getAnchor().x, element.getAnchor().y, 1, false, defaultClickDownTime);
                        }
                        // Interrupts are ignored so the loop keeps running until timeout; only
                        // checkStop-style stops or exceptions end it early.
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException e2) {
                        }
                    }
                }
            }
            return buildResponse(5);
        } catch (Throwable exStop) {
            return buildExceptionResponse(exStop, "Failed to wait for: " + iFile2, 5);
        }
    }

    public Map<String, ?> sendWhileNotFound(String s, String zone, String iFile2, int interval1, int interval2) {
        return sendWhileNotFound(s, zone, iFile2, 0, interval1, interval2);
    }

    /**
     * index2 here is the overall timeout in ms and interval1 is both the per-search wait and the
     * pause after each send. The 5-argument overload passes 0 for index1, its interval1 as the
     * timeout and its interval2 as the interval.
     */
    public Map<String, ?> sendWhileNotFound(final String s, String zone, final String iFile2, final int index1, final int index2, final int interval1) {
        String iFile2New = modifyElementNameIfNeeded(iFile2);
        setCommandLogLine(getSt(), "Send: '" + s + "' while '" + iFile2New + "' not found in zone: " + zone);
        try {
            LocatorType checkZone2 = checkZoneAndElement(zone, iFile2New);
            if (winActiveWait(getSt())) {
                long startWait = System.currentTimeMillis();
                while (true) {
                    checkStop();
                    if (System.currentTimeMillis() - startWait > index2) {
                        getSt().setStatus(false);
                        getSt().setErrorMessage("Timeout while waiting for element: '" + iFile2New);
                        break;
                    } else {
                        getSt().setElementLocation(waitForElementInt(zone, iFile2New, index1, interval1, getWindow(), checkZone2, 0, null, textColor, null, CodeLoc.CL0061));
                        if (getSt().getElementLocation() != null) {
                            getSt().setStatus(true);
                            break;
                        }
                        getUiHandler().sendText(s, getAppTitle(), currentWindowId, false, keySendDelay, keyToKeyDelay);
                        ThreadUtils.sleep(interval1);
                    }
                }
            }
            // Flags 1|CHANGE_SCREEN|4: clear OCR settings, wait for the next screen, and capture a
            // pre-screen.
            return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
        } catch (Throwable exStop) {
            return buildExceptionResponse(exStop, "Failed to send: " + s + " while " + iFile2New + " not found", 5);
        }
    }

    @Override
    public Map<String, ?> sleep(int index) {
        setCommandLogLine(getSt(), "Sleep for: " + index + " milliseconds");
        try {
            Thread.sleep(index);
        } catch (InterruptedException ignored) {
        }

        try {
            // A screenshot is attempted after sleeping so the report shows the state at the end;
            // failure to capture does not fail the step.
            getSt().setScreenshotOnce(getScreen(true));
        } catch (Exception ignored) {
        }

        getSt().setStatus(true);
        return buildResponse(4);
    }

    @Override
    public Map<String, ?> startStepsGroup(String itemName) {
        setCommandLogLine(getSt(), "Start steps group " + (itemName.isEmpty() ? "" : "'" + itemName + "'"));
        getSt().setStatus(true);
        Map<String, Object> resultMap = buildResponse(0);
        resultMap.put("caption", itemName);
        return resultMap;
    }

    @Override
    public Map<String, ?> stopStepsGroup() {
        setCommandLogLine(getSt(), "Stop steps group");
        getSt().setStatus(true);
        return buildResponse(0);
    }

    /**
     * Starting a transaction whose name is already active is a no-op. A blank or null name is
     * rejected as a user input error before anything is logged.
     */
    public Map<String, ?> startTransaction(String name)
    {
        final String msg = "name argument is empty";
        if ((name == null) || name.trim().isEmpty())
        {
            throw new InternalException(null, msg, InternalException.USER_INPUT_ERROR);
        }

        setCommandLogLine(getSt(), String.format("Start transaction '%s'", name));
        if (!mTxManager.isTransactionStarted(name))
        {
            mTxManager.start(name);
        }

        getSt().setStatus(true);
        Map<String, Object> resultMap = buildResponse(0);
        resultMap.put("name", name);
        return resultMap;
    }

    /**
     * Ending a transaction that was never started still succeeds without writing anything. A
     * started transaction is saved under the report base directory.
     */
    public Map<String, ?> endTransaction(String name)
    {
        final String msg = "name argument is empty";
        if ((name == null) || name.trim().isEmpty())
        {
            throw new InternalException(null, msg, InternalException.USER_INPUT_ERROR);
        }

        setCommandLogLine(getSt(), String.format("End transaction '%s'", name));
        if (mTxManager.isTransactionStarted(name))
        {
            File outputFolder = ReportSession.getBaseDirectory();
            mTxManager.saveTransaction(outputFolder, name);
        }

        getSt().setStatus(true);
        Map<String, Object> resultMap = buildResponse(0);
        return resultMap;
    }


    private Map<String, Object> buildInternalExceptionResponse(CommandStatus st, InternalException internalException, String errorMessage) {
        // Stop exceptions produce a response without logging or marking a failure.
        if (!(internalException instanceof StopException)) {
            ErrorReporter.getInstance().logException(internalException);
            st.setException(internalException);
            st.setStatus(false);
            // An error message already set by the command takes precedence; the generic message is
            // built only when none exists. The final fallback uses the stored exception's own
            // message.
            if (st.getErrorMessage() == null) {
                st.setErrorMessage(errorMessage + (internalException != null ? ". " + internalException.getMessage() : ""));
                if (internalException != null && internalException instanceof SeeTestInternalError) {
                    st.setErrorMessage(errorMessage + ". " + internalException.getMessage());
                } else if (internalException != null && internalException instanceof RuntimeException && internalException.getCause() != null) {
                    st.setErrorMessage(errorMessage + ". " + internalException.getMessage() + ". " + internalException.getCause().getMessage());
                }
                if (st.getErrorMessage() == null) {
                    st.setErrorMessage(st.getException().getMessage());
                }
            }

        }
        return buildResponseWithSt(st, 5);
    }

    private Map<String, Object> buildExceptionResponse(Throwable e, String errorMessage) {
        return buildExceptionResponseWithSt(getSt(), e, errorMessage, 1);
    }

    private Map<String, Object> buildExceptionResponse(Throwable e, String errorMessage, int flags) {
        return buildExceptionResponseWithSt(getSt(), e, errorMessage, flags);
    }

    private Map<String, Object> buildExceptionResponseWithSt(CommandStatus st, Throwable e, String errorMessage) {
        return buildExceptionResponseWithSt(st, e, errorMessage, 1);
    }

    private Map<String, Object> buildExceptionResponseWithSt(CommandStatus st, Throwable e, String errorMessage, int flags) {
        // Device-interaction errors skip the connectivity probe. Any other error triggers
        // verifyDeviceConnected, and if that fails the error is reclassified as device interaction
        // so that callers see it as an offline device. The token-shortage error keeps its message
        // unchanged.
        if (!((e instanceof InternalException) && (((InternalException) e).getCauseId().equalsIgnoreCase(InternalException.DEVICE_INTERACTION)))) {
            if (!verifyDeviceConnected(getAppTitle())) {
                if (!(e instanceof NotEnoughTokensException)) {
                    errorMessage += "The device is offline";
                }
                if (e instanceof InternalException) {
                    ((InternalException) e).setCauseId(InternalException.DEVICE_INTERACTION);
                }

            }
        }
        if (e instanceof InternalException) {
            return buildInternalExceptionResponse(st, (InternalException) e, errorMessage);
        } else if (e instanceof XPathListenerException) {
            inRecovery = true;
            st.setStatus(true);
            st.setLabel(((XPathListenerException) e).listener.type + ":" + ((XPathListenerException) e).listener.xpath);
        } else if (!(e instanceof StopException)) {
            ErrorReporter.getInstance().logException(e);
            st.setException(e);
            st.setStatus(false);
            if (st.getErrorMessage() == null) {
                st.setErrorMessage(errorMessage + (e != null ? ": " + e.getMessage() : "."));
                if (e != null && e instanceof SeeTestInternalError) {
                    st.setErrorMessage(errorMessage + ". " + e.getMessage());
                } else if (e != null && e instanceof RuntimeException && e.getCause() != null && e.getCause().getMessage() != null) {
                    st.setErrorMessage(errorMessage + ". " + e.getCause().getMessage());
                }
            }
        }
        return buildResponseWithSt(st, flags);
    }

    private Map<String, Object> buildResponseFromCommandAction(BaseCommand rplCommandAction) {
        return buildResponseWithSt(rplCommandAction.getSt(), rplCommandAction.getCommandId());
    }



    private Map<String, Object> buildResponse(int flags) {
        return buildResponseWithSt(getSt(), flags);
    }

    /**
     * Flag bits read here: CHANGE_SCREEN_OPERATION and SCROLL_TO_FIND_OPERATION both request
     * waiting for the next screen, 4 requests a pre-command screenshot, 8 suppresses saving a
     * temporary image, 0x10 forces scene capture even when reporting is off, and 1 clears OCR
     * settings. A scroll-to-find flag also implies waitForScreen.
     */
    private Map<String, Object> buildResponseWithSt(CommandStatus st, int flags) {
        boolean copyStatus = (flags & SCROLL_TO_FIND_OPERATION) != 0;
        boolean waitForScreen = (flags & CHANGE_SCREEN_OPERATION) != 0 || copyStatus;
        boolean getPreScreen = (flags & 4) != 0;
        int forceScene = (flags & 0x10) != 0 ? 1 : 0;

        HashMap<String, Object> result = new HashMap<String, Object>();
        com.torlelin.image.DeviceControl uiHandler2 = getUiHandler();
        st.getAttributes().forEach(result::put);
        st.setLogLineOnce(st.getErrorMessage());
        setStatusToLog(st);
        addTextArrayToResult(st, result);
        addMetaDataToResult(st, result);
        if (isShowImageInReport()) {
            setPreScreen(st, uiHandler2, getPreScreen);
        }
        addMonitorsSummaryToResult(st, uiHandler2);
        addLogToResult(st, result);
        // OCR settings (zoom, training path, text colors) last until a response with flag 1 is
        // built; responses without flag 1 keep them for the next command.
        setOCRParams(flags);
        // Key delays are reset after every response, so any custom delay applies to one command
        // only.
        keySendDelay = -1;
        keyToKeyDelay = -1;
        addErrorsToResult(st, result);
        addTextToResult(st, result);
        result.put("report", st.isReport());
        addClientReleasedToResult(result);
        addPositionStatesToResult(st, result);
        // The && binds before ||, so flag 0x10 forces the scene-capture path even when no
        // reporters are set or image reporting is off.
        if (addStepsToReport && reporters != null && isShowImageInReport() || forceScene != 0) {
            addSceneCaptureToResult(st, flags, uiHandler2, result, waitForScreen, copyStatus);
        }
        addWinTitleToResult(result, "WinTitle", appTitle1);
        result.put("port", "N/A");
        result.put("clientID", clientID);
        result.put("product.version", LicenseUtils.getLicenseBase().getBuildNumber());
        addClientIDToResult(result);
        addXPathToResult(st, result);
        result.put("found", st.isFound());
        if (reporters != null && addStepsToReport) {
            int step_index = -1;
            // A missing "report" key counts as true, but "report" is always put above, so
            // st.isReport() alone decides whether steps are added. Only the last reporter's step
            // index is returned.
            if (!result.containsKey("report") || (Boolean) result.get("report")) {
                for (Reporter reporterL : reporters) {
                    reporterL.setApplicationVersion(applicationVersion);
                    reporterL.setApplicationPackage(applicationPackage);
                    step_index = reporterL.addStep(result, deviceGenericInfo, monitorStartTime, currentCommandParams);
                }
                result.put("step.index", step_index);
            }
            reportCollector.updateStatus(result);
        }
        // The pre-screen image is flushed only after reporters have used it, so this must stay
        // after the step recording.
        if (hasPreScreenImage(st)) {
            st.getScreenshot().getImage().flush();
        }
        // The license state is refreshed once per response whenever a non-empty client ID is set.
        if (clientID != null && !clientID.isEmpty()) {
            LicenseManager.getInstance().refresh();
        }

        addUnhandledReportAttributesToLog(result);
        setCommandLineAtReflectionAndVideo("");
        // The command status is cleared at the end, so every response must be built after the
        // command has finished recording into getSt(); a second build for the same command would
        // see a null status.
        setSt(null);

        return result;
    }

    private void addClientIDToResult(HashMap<String, Object> result) {
        if (clientID != null) {
            result.put("clientID", clientID);
        }
    }

    private void addXPathToResult(CommandStatus st, HashMap<String, Object> result) {
        if (st.getLabel() != null) {
            result.put("xpathFound", st.getLabel());
            st.setLabel(null);
        }
    }

    private void addWinTitleToResult(HashMap<String, Object> result, String key, String value) {
        if (value != null) {
            result.put(key, value);
        }
    }

    private void addClientReleasedToResult(HashMap<String, Object> result) {
        if (clientReleased) {
            result.put("clientReleased", clientReleased);
        }
    }

    private void addTextToResult(CommandStatus st, HashMap<String, Object> result) {
        if (st.getText() != null) {
            result.put("text", UnicodeEscaper.above(0xd800).translate(st.getText())); // escape code points above U+D800
        }
    }

    private void addTextArrayToResult(CommandStatus st, HashMap<String, Object> result) {
        if (st.getValues() != null) {
            result.put("textArray", st.getValues());
        }
    }

    private void addLogToResult(CommandStatus st, HashMap<String, Object> result) {
        if (st.getLogLine() != null) {
            result.put("logLine", st.getLogLine());
        }
    }

    private void addMonitorsSummaryToResult(CommandStatus st, com.torlelin.image.DeviceControl uiHandler2) {
        try {
            if (uiHandler2 != null) {
                String monitors_summary = uiHandler2.getMonitorsSummary();
                if (monitors_summary != null && !monitors_summary.isEmpty()) {
                    st.setLogLineOnce(st.getLogLine() + "\t(" + monitors_summary + ")");

                }
            }
        } catch (Exception e4) {
        }
    }

    private void setPreScreen(CommandStatus st, com.torlelin.image.DeviceControl uiHandler2, boolean getPreScreen) {
        if (uiHandler2 != null && getPreScreen && canGetScreen(st, uiHandler2)) {
            try {
                st.setScreenshotOnce(getScreenFrom(uiHandler2, false));
            } catch (Exception e) {
                log.warn("Cannot get image from device when building response", e);
            }
        }
    }

    private boolean canGetScreen(CommandStatus st, com.torlelin.image.DeviceControl uiHandler2) {
        if ((uiHandler2 instanceof AbstractDevice) && ((AbstractDevice) uiHandler2).getState() == com.torlelin.device.DeviceStatus.Error) {
            return false;
        }
        // A pre-screen is taken only when none exists yet and the device is not in an error state.
        // On non-emulators (or WP8 emulators) this happens on failure or when the only-when-error
        // option is true; on other emulators it happens only on failure.
        return isNotImageCaptured(st) && ((commandErrorWithPermission(st, uiHandler2)) ||
                (!st.isStatus() && getNonWPEmulator(uiHandler2)));
    }

    private boolean isNotImageCaptured(CommandStatus st) {
        return st.getScreenshot() == null || st.getScreenshot().getImage() == null;
    }

    private boolean commandErrorWithPermission(CommandStatus st, com.torlelin.image.DeviceControl uiHandler2) {
        return (!st.isStatus() ||
                (showImageInReportOnlyWhenError != null && showImageInReportOnlyWhenError)) &&
                !getNonWPEmulator(uiHandler2);
    }

    private void addUnhandledReportAttributesToLog(HashMap<String, Object> result) {
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            if (entry.getValue() == null) {
                log.warn("Value for key " + entry.getKey() + " is null !!!");
            }
        }
    }

    private void addSceneCaptureToResult(CommandStatus st, int flags, com.torlelin.image.DeviceControl uiHandler2,
                                         HashMap<String, Object> result, boolean waitForScreen, boolean copyStatus) {
        ScreenshotRenderer renderer2 = null;
        // Scene capture is skipped when there is no screenshot, or when the command passed and
        // isShowImageInReportOnlyWhenError() is true. That helper returns true only when the
        // option is explicitly false.
        if (!hasPreScreenImage(st) || (st.isStatus() && isShowImageInReportOnlyWhenError())) {
            return;
        }
        CommandStatus editCmdStatus = st;
        // For scroll-to-find, the status is copied into two separate status objects: one carries
        // click and second points for the main render, the other carries bounds and element
        // location for the renderer handed to the screen waiter. This keeps the two overlays
        // apart.
        if (copyStatus && st != null) {
            editCmdStatus = new CommandStatus();
            editCmdStatus.setClickPoint(st.getClickPoint());
            editCmdStatus.setSecondPoint(st.getSecondPoint());
            editCmdStatus.setScreenshotOnce(st.getScreenshot());

            CommandStatus editingCmdStatusL = new CommandStatus();
            editingCmdStatusL.setBounds(st.getBounds());
            editingCmdStatusL.setElementLocation(st.getElementLocation());
            editingCmdStatusL.setScreenshotOnce(st.getScreenshot());
            ImageOptionsBuilder optionsBuilderL = ScreenshotRenderer.builder();
            setEditingBuilderSettings(editingCmdStatusL, uiHandler2, optionsBuilderL);
            renderer2 = optionsBuilderL.setVerbose(st.isUpdatable()).build();
        }
        ImageOptionsBuilder options2 = ScreenshotRenderer.builder();

        // Without known app dimensions no bounds or image are written. This also skips the scene
        // dump for failed identification.
        if (appWidth <= 0 || appHeight <= 0)
        {
            return;
        }

        addAppBounds(result);
        if (st != null) {
            setEditingBuilderSettings(editCmdStatus, uiHandler2, options2);
        }

        if (waitForScreen) {
            prevGrabber = beWaitingForScreen(result, renderer2);
        }
        ScreenshotRenderer renderer = options2.setVerbose(st.isUpdatable()).build();
        // Flag 8 turns off saving a temporary image; it is saved by default.
        boolean saveTmpImage = (flags & 8) == 0;
        if (!clientReleased) {
            saveImage(st.getScreenshot(), renderer, result, "outFile", saveTmpImage);
        }

        // Only failed commands whose identification failed get a scene dump and a "scene:" link in
        // the result. Any failure is logged and does not affect the response.
        if (!st.isStatus() && hasIdentificationFailed(st)) {
            try {
                Scene sceneL;
                String sceneName = st.getScreenshot().getName();
                com.torlelin.image.DeviceControl handler = getUiHandler();
                if (handler instanceof Device) {
                    sceneL = ScreenViews.saveScreenshot((Device) handler, (File) null, true, NullProgressMonitor2.getInstance());
                } else {
                    sceneL = ScreenViews.exportScreenshot(handler, null, sceneName);
                }
                SceneManager.releaseScene(sceneL);
                try {
                    URIBuilder uriL = new URIBuilder();
                    uriL.setScheme("scene").setHost("localhost");
                    String imgPath = sceneL.getFile().getAbsolutePath();
                    uriL.addParameter("pathToSceneImage", imgPath);
                    uriL.addParameter("m_A_i_N__p_A_g_E__u_R_l", "");
                    result.put("linkToDump", uriL.build().toASCIIString());
                    result.put("pathToSceneImage", imgPath);
                } catch (Exception e) {
                    log.error("Could not create URI scene for project " + ProjectModel.getInstance().getProject().getFolder().getAbsolutePath() + " scene " + sceneL.getFile().getAbsolutePath(), e);
                }
            } catch (Exception e) {
                log.error("Failed to capture the current scene", e);
            }
        }
    }

    private void setEditingBuilderSettings(CommandStatus st, com.torlelin.image.DeviceControl uiHandler2, ImageOptionsBuilder options2) {
        options2
                .setRegion(st.getBounds())
                .setLocation(st.getClickPoint())
                .setStartPoint(st.getSecondPoint())
                .setEndPoint(st.getSightPoint())
                .setCaptureEnabled(st.isFlagged())
                .setFullScreen(st.isSkipped())
                .setReference(st.getElementLocation())
        ;
        // The Windows desktop device is framed by the application window rectangle; other devices
        // use the full screenshot size.
        if (WindowsDesktopDevice.getInstance() == uiHandler2) {
            options2.setBounds(appX, appY, appWidth, appHeight);
        } else {
            options2.setBounds(0, 0, st.getScreenshot().getWidth(), st.getScreenshot().getHeight());
        }
    }

    private void addAppBounds(HashMap<String, Object> result) {
        // The order is top,left,bottom,right. For example, appX=10, appY=20, w=300, h=400 gives
        // "20,10,420,310".
        result.put("appBounds", String.valueOf(appY) + "," + String.valueOf(appX) + "," + String.valueOf(appY + appHeight) + "," + String.valueOf(appX + appWidth));
    }

    private boolean hasPreScreenImage(CommandStatus st) {
        return st.getScreenshot() != null && st.getScreenshot().getImage() != null;
    }

    private boolean isShowImageInReport() {
        return showImageInReport != null && showImageInReport;
    }

    private boolean isShowImageInReportOnlyWhenError() {
        // This returns true only when the option is set and false. A null value behaves like true
        // for this check.
        return showImageInReportOnlyWhenError != null && !showImageInReportOnlyWhenError;
    }

    private void addErrorsToResult(CommandStatus st, HashMap<String, Object> result) {
        if (st.getErrorMessage() != null) {
            // Error messages are passed through handleLongExceStr with a limit of 200 before being
            // returned. The exception also yields a "cause", which is "UNKNOWN" unless it is an
            // InternalException.
            st.setErrorMessage(handleLongExceStr(st.getErrorMessage(), 200));
            result.put("errorMessage", st.getErrorMessage());
        }
        if (st.getException() != null) {
            result.put("exception", com.torlelin.utils.StackTraceUtils.getStackTrace(st.getException()));
            String cause = "UNKNOWN";

            if (st.getException() instanceof InternalException) {
                cause = ((InternalException) st.getException()).getCauseId();
            }

            result.put("cause", cause);
        }
    }

    private void setOCRParams(int flags) {
        if ((flags & 1) != 0) {
            textColor = null;
            textColor2 = null;
            ocrTrainingPath = null;
            ocrZoom = -1;
        }
    }

    private void setStatusToLog(CommandStatus st) {
        if (!ProductConfig.offlineMode) {
            log.debug(clientID + ": Controller: " + st.getLogLine() + ", status: " + st.isStatus());
        } else {
            log.debug(clientID + ": Controller: status: " + st.isStatus());
        }
    }

    private boolean getNonWPEmulator(com.torlelin.image.DeviceControl uiHandler2) {
        return uiHandler2.isEmulator() && uiHandler2.getDeviceType() != DeviceType.WP8;
    }
}
