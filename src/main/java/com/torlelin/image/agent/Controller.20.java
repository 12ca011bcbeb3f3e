package com.torlelin.image.agent;

import com.torlelin.CommandExecutor;
import com.torlelin.config.ProductConfig;
import com.torlelin.clientfiles.ExternalClientFileMapping;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.screen.Screen;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.DeviceRegistry;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.appium.backend.commands.DriverCommand;
import com.torlelin.image.agent.report.Reporter;
import com.torlelin.image.agent.report.ReportWriter;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.BooleanPropertyHolder;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.utils.ThreadUtils;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import javax.xml.bind.DatatypeConverter;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, ElementWaiter {
    private static final ThreadPoolExecutor tasksExecutor = new ThreadPoolExecutor(0, Runtime.getRuntime().availableProcessors(), 60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(15));
    private static final Logger log = Logger.getLogger(Controller.class.getName());
    private static boolean stop = false;
    static AtomicInteger imageWritingTasks = new AtomicInteger(0);
    public static StudioCallbacks controllerUI = new NoOpImageListener();
    private int defaultClickDownTime = 100;
    private boolean inRecovery = false;
    private DeviceGenericInfo deviceGenericInfo = null;
    private ExternalClientFileMapping externalClientFileMapping;
    private PostScreenGrabber prevGrabber = null;
    private Date monitorStartTime = null;
    private CommandStatus st = null;
    private File controllerRunDataDir = null;
    private AtomicInteger fileIndex = new AtomicInteger(0);
    private int reportImageWidth = 400;
    private List<Reporter> reporters = null;
    private Set<String> everBoundDevicesSN = new HashSet<>();
    private static String applicationPackage = null;
    private static String applicationVersion = null;
    private Map<String, Object> desiredCapabilities = null;
    public ManagerReporter managerHelper = new ManagerReporter();
    private ConcurrentHashMap<String, Long> activeDevicesSN = new ConcurrentHashMap<>();


    private BooleanPropertyHolder shrinkImageInReportReport = new BooleanPropertyHolder(ProjectProperty.SHRINK_REPORT_IMAGE, true);


    public Object getRemoteFile(String fileToCollect, int timeoutMillis) {
        fileToCollect = convertToAbsolutePath(fileToCollect);
        File fileToSend = new File(fileToCollect);
        File tmpFile = null;

        long t = System.currentTimeMillis();
        boolean sameTimeStamp = false;
        try {
            do {
                if (fileToSend.exists() && fileToSend.canRead()) {
                    sameTimeStamp = true;
                    break;
                }
                Thread.sleep(20);
            } while ((System.currentTimeMillis() - t) < timeoutMillis);
            if (sameTimeStamp) {

                if (fileToSend.isDirectory()) {
                    tmpFile = File.createTempFile("reportFolder", "zip");
                    com.torlelin.utils.FileUtils.zip(fileToSend, tmpFile);
                    fileToSend = tmpFile;
                }

                if (fileToSend.length() > 10485760) {
                    throw new InternalException(null, "Remote file size is too big.", InternalException.INTERNAL_ERROR);
                }
                FileInputStream inputStream = new FileInputStream(fileToSend);
                byte[] outByte = IOUtils.toByteArray(inputStream);
                inputStream.close();
                return javax.xml.bind.DatatypeConverter.printBase64Binary(outByte);
            } else {
                getSt().setErrorMessage("timeout waiting for file: " + fileToCollect);
                getSt().setStatus(false);
            }
        } catch (Exception e) {
            return buildExceptionResponse(e, "Failed to find file: " + fileToCollect);
        } finally {
            FileUtils.deleteQuietly(tmpFile);
        }
        return buildResponse(5);
    }


    public Map<String, ?> disableRecovery() {
        inRecovery = false;
        HashMap<String, Object> response = new HashMap<>();
        response.put("status", true);
        return response;
    }


    public Map<String, ?> displayDump(String label, String dump) {
        try {
            setCommandLogLine(getSt(), "Display dump");
            getSt().setScreenshotOnce(null);
            boolean status = Controller.controllerUI.showEridump(dump, label);
            getSt().setStatus(status);
            return buildResponse(0);
        } catch (Throwable e) {
            return (buildExceptionResponse(e, "Error during displaying dump"));
        }
    }

    @Override
    public Map<String, ?> startAudioPlay(String file) {
        loginfo("Start audio play for: " + file);
        setCommandLogLine(getSt(), "Start audio play for: " + file);
        try {
            String actualFile = getLocalPathFromClientPath(file);
            DeviceControl uiHandler = getUiHandler();
            if (uiHandler != null && uiHandler instanceof Device) {
                ((Device) uiHandler).startAudioPlay(actualFile);
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return (buildExceptionResponse(e, "Error during audio start"));
        }
        return buildResponse(5);
    }

    @Override
    public Map<String, ?> stopAudioPlay() {
        loginfo("Stop audio playing");
        setCommandLogLine(getSt(), "Stop audio playing");
        try {
            DeviceControl uiHandler = getUiHandler();
            if (uiHandler != null && uiHandler instanceof Device) {
                ((Device) uiHandler).stopAudioPlay();
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return (buildExceptionResponse(e, "Error during audio stop"));
        }
        return buildResponse(5);
    }

    public Map<String, ?> waitForAudioPlayEnd(int timeout) {
        loginfo("Wait for audio play to end");
        setCommandLogLine(getSt(), "Wait for audio play to end");
        try {
            DeviceControl uiHandler = getUiHandler();
            if (uiHandler != null && uiHandler instanceof Device) {
                long now = System.currentTimeMillis();
                while (((Device) uiHandler).isPlayingAudio()){
                    if (!stop && System.currentTimeMillis() - now <= timeout){
                        Thread.sleep(1000);
                    }
                    else {
                        break;
                    }
                }
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return (buildExceptionResponse(e, "Error in wait for audio play to end"));
        }
        return buildResponse(5);
    }

    public Map<String, ?> startAudioRecording(String file) {
        loginfo("Start audio recording, to: " + file);
        setCommandLogLine(getSt(), "Start audio recording, to: " + file);
        try {
            String path = createFileMapping(file, false);
            DeviceControl uiHandler = getUiHandler();
            if (uiHandler != null && uiHandler instanceof Device) {
                ((Device) uiHandler).startAudioRecording(path);
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return (buildExceptionResponse(e, "Error during audio start"));
        }
        return buildResponse(5);
    }

    public Map<String, ?> stopAudioRecording() {
        String fileName = null;
        loginfo("Stop audio recording");
        setCommandLogLine(getSt(), "Stop audio recording");
        try {
            DeviceControl uiHandler = getUiHandler();
            if (uiHandler != null && uiHandler instanceof Device) {
                fileName = ((Device) uiHandler).getAudioFile();
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return (buildExceptionResponse(e, "Error during audio stop"));
        }
        addAdditionalHeadlessInfo(getSt(), fileName);
        return buildResponse(5);
    }

    public Map<String, ?> activateVoiceAssistance(String text) {
        String file = null;
        loginfo("Activate Voice Assistance with text: " + text);
        setCommandLogLine(getSt(), "Activate Voice Assistance with text: " + text);
        try {
            DeviceControl uiHandler = getUiHandler();
            if (uiHandler != null && uiHandler instanceof Device) {
                ((Device) uiHandler).activateVoiceAssistance(text);
                getSt().setStatus(true);
            }
        } catch (Throwable e) {
            return (buildExceptionResponse(e, "Activate Voice Assistance failed"));
        }
        return buildResponse(5);
    }

    private void buildErrorMessage(String message) {
        if (getSt().getErrorMessage() == null) {
            getSt().setErrorMessage(message);
        } else {
            getSt().setErrorMessage(message + System.getProperty("line.separator") + getSt().getErrorMessage());
        }
    }

    private void buildElementNotIdentifiedErrorMessage(String element) {
        buildElementNotIdentifiedErrorMessage(element, null);
    }

    private void buildElementNotIdentifiedErrorMessage(String element, String zone) {
        buildElementNotIdentifiedErrorMessage(element, zone, null);
    }

    private void buildElementNotIdentifiedErrorMessage(String element, String zone, String type) {
        // only build from scratch if there is no error detail
        if (getSt().getErrorMessage() == null || getSt().getErrorMessage().isEmpty()) {
            getSt().setErrorMessage("Element was not identified: " + ((type == null) ? "" : (type + " ")) + "'" + element + "'" + ((zone == null) ? "" : (" at zone " + zone)));
        }
        getSt().setFound(false);

        // Check for xpath corner case error details
        if (getSt().getException() != null && getSt().getException().getCause() != null && getSt().getException().getCause() instanceof XPathExpressionException) {
            getSt().setErrorMessage(getSt().getErrorMessage() + System.getProperty("line.separator") + "Invalid XPath expression");
        }
    }

    @Override
    public int getDefaultClickDownTime() {
        return defaultClickDownTime;
    }


    @Override
    public boolean ownsDeviceBySN(String sn) {
        return this.activeDevicesSN.containsKey(sn);
    }

    @Override
    public void bindDeviceBySN(String sn) {
        synchronized (this.activeDevicesSN) {
            this.activeDevicesSN.put(sn, System.currentTimeMillis());
            everBoundDevicesSN.add(sn);
        }
    }

    @Override
    public boolean unbindDeviceBySN(String sn) {
        return this.activeDevicesSN.remove(sn) != null;
    }

    @Override
    public Collection<String> getActiveDevicesSerialNumbers() {
        return this.activeDevicesSN.keySet();
    }


    // ========================================================================
    // Report images
    // ========================================================================
    @Override
    @CommandAnnotation
    public synchronized File saveImage(Screen screen, ScreenshotRenderer workspacePanel, Map<String, Object> response, final String reportPath, boolean async) {
        BufferedImage originalImage = workspacePanel.renderImage(screen, shrinkImageInReportReport.get(), reportImageWidth);
        File normalImageFile = new File(controllerRunDataDir, Integer.toString(fileIndex.getAndIncrement()) + ".PNG");
        BufferedImage img = originalImage;

        if (!controllerRunDataDir.exists()) {
            controllerRunDataDir.mkdirs();
        }

        if (async) {
            int count = imageWritingTasks.getAndIncrement();
            while (count >= 15) {
                ThreadUtils.sleep(100);
                count = imageWritingTasks.get();
            }

            tasksExecutor.execute(new ImageSaveTask(this, normalImageFile, img));
        } else {
            doSaveImage(normalImageFile, img);
        }

        if (null != response) {
            response.put(reportPath, getRelativePath(normalImageFile.getAbsolutePath()));
            response.put("img.width", Integer.toString(img.getWidth()));
            response.put("img.height", Integer.toString(img.getHeight()));
            if (getUiHandler() != null && getUiHandler().getScreenSize2() != null) {
                response.put("screen.width", Integer.toString((int) getUiHandler().getScreenSize2().getWidth()));
                response.put("screen.height", Integer.toString((int) getUiHandler().getScreenSize2().getHeight()));
            }
        }

        return normalImageFile;
    }


    public String generateNextReportTestDirectory(String resultDir) {
        if (ProductConfig.macGridMode) {
            return externalClientFileMapping.generateNextReportTestDirectory(resultDir);
        } else {
            return resultDir;
        }
    }

    private String createFileMapping(String filePath, boolean isReportPath) {
        if (ProductConfig.macGridMode && filePath != null) {
            return externalClientFileMapping.createFileMapping(filePath, isReportPath);
        } else {
            return filePath;
        }
    }

    private void addAdditionalHeadlessInfo(CommandStatus stus, String filePath) {
        addAdditionalHeadlessInfo(stus, filePath, false);
    }

    private void addAdditionalHeadlessInfo(CommandStatus stus, String filePath, boolean isDir) {
        if (ProductConfig.macGridMode && filePath != null) {
            externalClientFileMapping.addAdditionalHeadlessInfo(stus, filePath, isDir);

        }
    }

    private String saveToHeadlessDirectory(File file) {
        if (ProductConfig.macGridMode) {
            return externalClientFileMapping.saveToHeadlessDirectory(file);
        } else {
            return file.getAbsolutePath();
        }
    }

    private String getClientPathFromLocalPath(String filePath) {
        if (ProductConfig.macGridMode && filePath != null) {
            filePath = getRelativePath(filePath);
            return externalClientFileMapping.findKeyForLocalPath(filePath);
        } else {
            return filePath;
        }
    }


    private String getLocalPathFromClientPath(String filePath) {
        if (ProductConfig.macGridMode) {
            return externalClientFileMapping.resolveClientFile(filePath);
        } else {
            return filePath;
        }
    }


    private void convertToAbsolutePath(Reporter report) {
        if (ProductConfig.macGridMode) {
            externalClientFileMapping.convertOutputFilesToAbsolute(report.getOutputFiles());
        }
    }

    @Override
    /**
     * Converts a path sent by the client to a path on the agent machine.
     */
    public String convertClientPathToLocalPath(String path) {
        return convertToAbsolutePath(path);
    }


    private String convertToAbsolutePath(String path) {
        if (ProductConfig.macGridMode) {
            return externalClientFileMapping.convertToAbsolutePath(path);
        } else {
            return path;
        }
    }

    public String getRelativePath(String path) {
        try {
            if (!ProductConfig.macGridMode) {
                return path;
            } else {
                return externalClientFileMapping.getRelativePath(path);
            }
        } catch (Exception e) {
            log.warn("Relative file not found to file: " + path + " " + e.getMessage());
        }
        return path;
    }

    private void addExternalClientToLocalMachineMapping(String fileToPrepare, String symbolicFilePath, boolean fromLocal) {
        if (ProductConfig.macGridMode) {
            externalClientFileMapping.addExternalClientToLocalMachineMapping(fileToPrepare, symbolicFilePath, fromLocal);
        }
    }


    final void doSaveImage(File file, BufferedImage img) {
        try {
            // write to a temporary name first, then rename into place
            File f = new File(file.getParent(), file.getName() + "##");
            if (ImageUtils.trySavePng(img, f)) {
                log.debug("Done writing file: " + f);
            }
            if (!f.renameTo(file)) {
                log.warn("Could not rename " + f.getAbsolutePath() + " to "
                        + file.getAbsolutePath());
            }
            saveToHeadlessDirectory(file);
        } catch (IOException e) {
            ErrorReporter.getInstance().logException(e);
        }
    }

    @Override
    public void updatePostScreen() {
        if (prevGrabber == null) {
            return;
        }
        prevGrabber.sleepUntilMinTime();
        prevGrabber.grab(getScreenFrom(prevGrabber.getGrabber(), false), this);

        prevGrabber = null;
    }

    private PostScreenGrabber beWaitingForScreen(Map<String, Object> m, ScreenshotRenderer workspacePanel) {
        DeviceControl uiHandler = DeviceRegistry.getInstance().getDeviceControl(getAppTitle());
        return new PostScreenGrabber(System.currentTimeMillis() + uiHandler.getPostScreenWaitTime(), uiHandler, m, workspacePanel);

    }

    private String textForNotSupportedOperationException(Exception e) {
        String notSupprtedString = "This option is not supported on this device";
        if (e != null && e.getMessage() != null && e.getMessage().equals(notSupprtedString)) {
            return notSupprtedString;
        }
        return null;
    }

    final CommandStatus getSt() {
        if (st == null) {
            try {
                throw new NullPointerException();
            } catch (NullPointerException e) {
                log.error("st variable is null", e);
                setSt(new CommandStatus());
            }
        } else {
            st.checkAccess();
        }
        return this.st;
    }

    private boolean mAppiumStMode = false;
    private static final Set<String> mAppiumCommandClearsElementCache = Arrays.stream(DriverCommand.values())
            .filter(command -> command.clearElementsCache)
            .map(command -> command.driverCommandName)
            .collect(Collectors.toSet());

    @Override
    @CommandAnnotation
    public void setAppiumStMode() {
        setSt(new CommandStatus());
        mAppiumStMode = true;
    }

    private void setSt(CommandStatus st) {
        this.st = st;
    }

    private void disableSt() {
        if (st == null) {
            setSt(new CommandStatus());
        }
        st.disable();
    }

    private void resetMonitoringData() {
        this.monitorStartTime = new Date();
        DeviceMonitorManager.getInstance().clearTestEvents();
    }

    private void executeAndSetStatus(CommandExecutor executor) {
        try {
            executor.execute();
            getSt().setStatus(true);
        } catch (Throwable e) {
            String msg = e.getMessage();
            if (null != msg) {
                getSt().setErrorMessage(msg);
            }
            getSt().setException(e);
            getSt().setStatus(false);
        }
    }


    // == Reporting

    @Override
    public void addCapabilitiesToReport(Map<String, Object> desiredCapabilities) {
        for (Reporter report : this.reporters) {
            report.setCapabilities(desiredCapabilities);
        }
    }

    @Override
    public void setCapabilities(Map<String, Object> desiredCapabilities) {
        this.desiredCapabilities = desiredCapabilities;
        if (this.desiredCapabilities != null) {
            if (!"true".equalsIgnoreCase(String.valueOf(this.desiredCapabilities.get("report.disable")))
                    && Boolean.TRUE != this.desiredCapabilities.get("report.disable")
                    && Boolean.FALSE != this.desiredCapabilities.get("generateReport")) {
                updateRepostsCapabilities();
            } else {
                log.info("result will not be sent to the manager");
                managerHelper.setReportingDisabled(true);
            }
            addDeviceInfoToCapabilities();
        }
    }

    private void addDeviceInfoToCapabilities() {
        if (deviceGenericInfo != null) {

            Properties prop = new Properties();
            ReportWriter.fillProperties(deviceGenericInfo, prop, applicationVersion, applicationPackage);

            for (Object key : prop.keySet()) {
                desiredCapabilities.put(String.valueOf(key), prop.get(key));
            }
        }
    }

    private void updateRepostsCapabilities() {
        if (!desiredCapabilities.containsKey("reportFormat")) {
            desiredCapabilities.put("reportFormat", "xml");
        }
        if (!desiredCapabilities.containsKey("testName")) {
            desiredCapabilities.put("testName", "Untitled");
        }
        if (!desiredCapabilities.containsKey("reportDirectory")) {
            desiredCapabilities.put("reportDirectory", "reports");
        }
    }


}
