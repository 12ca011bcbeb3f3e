/*
 * Collects test steps as they run and turns them into a report directory holding an HTML page,
 * report.xml and test.properties. addStep stamps each step map with a number, a start time and a
 * copied time value, records the step's device and parameters, and tracks the overall pass state
 * and elapsed seconds. generateReport needs setOutputDir to have been called first. It copies the
 * theme, fills a Report model, and walks the steps once to build both the model results and the
 * XML nodes, moving screenshots and linking monitor, video and log files. It then closes step
 * groups, attaches device monitor samples and writes the HTML, XML and properties files, while
 * getFailedStepName and getFailedErrorMessage scan the same step list for the first failure.
 */
package com.torlelin.image.agent.report;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.imagestudio.commands.Parameter;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.config.ProductConfig;
import com.torlelin.report.model.DeviceSummary;
import com.torlelin.report.model.Property;
import com.torlelin.report.model.Report;
import com.torlelin.report.model.ReportResult;
import com.torlelin.report.model.TestExecSummary;
import com.torlelin.utils.CommonFuncs;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Log execution to XML and create an HTML report.
 *
 */
public class ReportWriter implements Reporter {

    private static Logger _log = Logger.getLogger(ReportWriter.class);
    /**
     * Public and shared by all instances; formats runStarted, which appears in both the HTML
     * summary and report.xml.
     */
    public static SimpleDateFormat runDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
    /**
     * Maps raw step keys to display labels for the HTML debug properties; initLabels fills it once
     * in the static block, and translateProperty reads it.
     */
    private static Map<String, String> labelNames = new HashMap<>();
    /**
     * Formats seconds with at most two decimals; the static block sets CEILING rounding, so 2.501
     * prints as 2.51, not 2.5.
     */
    private static DecimalFormat durationFormat = new DecimalFormat("#.##");
    /**
     * Gives the default dtime value of a step, as time of day only.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss");
    /**
     * Root of every file generateReport writes; set through setOutputDir, which must be called
     * before generateReport.
     */
    protected File outputDir;
    private String projectPath = null;
    private String testName = null;
    /**
     * Number of the last step added; step numbers start at 1 and also serve as keys of stepParams.
     */
    private int stepCount = 0;
    /**
     * Wall-clock millis of the first addStep call; totalTime is measured from it.
     */
    private long startTime = 0;
    /**
     * Lets addStep detect its first call; it is never reset, so a second report keeps the first
     * start time.
     */
    private boolean firstStep = true;
    /**
     * Overall result; any addStep with a Boolean false status clears it, and only setStatus can
     * set it back.
     */
    private boolean passed = true;
    /**
     * Whole seconds between the first and the latest addStep, because the long division truncates
     * before the int cast: 2999 ms gives 2.0.
     */
    private double totalTime = 0;
    private String runStarted = null;
    /**
     * Overwritten on every addStep, so attachMonitoring uses the value passed with the most recent
     * step.
     */
    private Date monitorStartTime = null;
    private String runCompleted = null;
    /**
     * Filled by fillProperties during generateReport and written to test.properties; entries stay
     * between report runs.
     */
    private Properties testProperties = new Properties();
    /**
     * Keyed by device name, so a later step with the same device name replaces the earlier entry.
     */
    private Map<String, DeviceGenericInfo> devices;
    /**
     * Steps whose waitForImage value is the String "true"; generateReport empties it at its end.
     */
    private List<Map<String, Object>> waitForImageSteps;
    private List<Map<String, Object>> steps;
    /**
     * Parameters of each step, keyed by its 1-based step number; generateReport reads them back
     * with i + 1.
     */
    private Map<Integer, List<Parameter>> stepParams;
    private String appVersion = null;
    private String appPackage = null;
    private  Map<String, Object> capabilities = null;

    /**
     * Template directory at bin/report_resources/templates under the application base; renderHtml
     * hands it to the HTML writer.
     */
    protected static final File templatesDir = new File(new File(new File(AppConfiguration.getApplicationBaseDir(), "bin"), "report_resources"), "templates");
    /**
     * Its contents are copied into outputDir at the start of generateReport.
     */
    protected static final File themeDir = new File(new File(new File(AppConfiguration.getApplicationBaseDir(), "bin"), "report_resources"), "theme");

    private String title = null;
    private boolean generateHtml = false;
    static String url;

    static {
        // CEILING makes formatMillis round up: 1.001 seconds prints as 1.01.
        durationFormat.setRoundingMode(RoundingMode.CEILING);
        initLabels();
        url = ProductConfig.silk ? "www.borland.com" : "www.torlelin.com";
    }

    /**
     * The step list is synchronized because getSteps hands it out, and devices is a concurrent
     * map; stepParams and waitForImageSteps are written from the synchronized addStep.
     */
    public ReportWriter() {
        devices = new ConcurrentHashMap<String, DeviceGenericInfo>();
        waitForImageSteps = new ArrayList<Map<String, Object>>();
        stepParams = new HashMap<>();
        steps = Collections.synchronizedList(new ArrayList<>());
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public synchronized int addStep(Map<String, Object> stepDetails,
                                    DeviceGenericInfo device, Date monitorStartTime, List<Parameter> params) {
        this.monitorStartTime = monitorStartTime;
        // The first call fixes runStarted and startTime, so totalTime counts from the first step
        // rather than from construction.
        if (firstStep) {
            runStarted = runDateFormat.format(new Date());
            startTime = System.currentTimeMillis();
            firstStep = false;
        }

        if (!stepDetails.containsKey("dtime")) {
            stepDetails.put("dtime", dateFormatter.format(new Date()));
        }
        if (device != null) {
            // Steps without a device leave the map unchanged.
            devices.put(device.getName(), device);
        }

        // Only a Boolean false fails the run; a missing or non-Boolean status leaves passed as it
        // is.
        if (stepDetails.containsKey("status")
                && stepDetails.get("status") instanceof Boolean) {
            boolean status = (Boolean) stepDetails.get("status");
            if (!status) {
                passed = false;
            }
        }
        // The copy under "time (ms)" is the one shown in the HTML; translateProperty converts it
        // to seconds, and renderHtml removes the raw "time" entry.
        if (stepDetails.containsKey("time")) {
            stepDetails.put("time (ms)", stepDetails.get("time"));
        }
        // The number is stored as a String; getFailedStepName casts it back to String.
        stepDetails.put("step", String.valueOf(++stepCount));
        steps.add(stepDetails);
        totalTime = (int) ((System.currentTimeMillis() - startTime) / 1000);

        recordWaitForImage(stepDetails);
        // Null params are stored too; generateReport checks for null before attaching them to a
        // result.
        stepParams.put(stepCount, params);
        return stepCount;
    }

    private void recordWaitForImage(Map<String, Object> stepDetails) {
        // Matches only the String "true"; a Boolean true value is not recorded.
        if ("true".equals(stepDetails.get("waitForImage"))) {
            waitForImageSteps.add(stepDetails);
        }
    }

    private void shiftStepParams(int index) {
        stepParams = stepParams.entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey() >= index ? entry.getKey() + 1 : entry.getKey(), entry -> entry.getValue()));
    }

    private static void initLabels() {

        labelNames.put("img.height", "Image Height");
        labelNames.put("logLine", "Console Output");
        labelNames.put("clientID", "Client ID");
        labelNames.put("WinTitle", "Device Name");
        labelNames.put("dtime", "Start Time");
        labelNames.put("errorMessage", "Error Message");
        labelNames.put("appBounds", "Application Bounds");
        labelNames.put("cause", "Cause");
        labelNames.put("img.width", "Image Width");
        labelNames.put("screen.height", "Screen Height");
        labelNames.put("found", "Found");
        labelNames.put("outFile", "Output File");
        labelNames.put("port", "Port");
        labelNames.put("screen.width", "Screen Width");
        labelNames.put("report", "Report");
        labelNames.put("step", "Step");
        // Labelled in seconds because translateProperty converts this value from milliseconds
        // before it relabels the key.
        labelNames.put("time (ms)", "Time (in sec)");
        labelNames.put("scenarioIndex", "Scenario Index");
        labelNames.put("status", "Status");
        labelNames.put("exception", "Exception");
    }

    @Override
    public double getTotalTime() {
        return totalTime;
    }

    @Override
    public synchronized String generateReport() {
        File scenesDir = new File(outputDir, "scenes");
        File imagesDir = new File(outputDir, "images");
        try {
            // copyDirectory puts the theme's contents directly into outputDir, next to the report
            // files.
            FileUtils.copyDirectory(themeDir, outputDir);
        } catch (IOException e) {
            _log.error("Could not copy directory " + themeDir + " into " + outputDir, e);
        }
        Report report = new Report();
        report.setTitle(testName);
        report.setStatus(passed ? "OK" : "Failed");
        // totalTime is a double, so this reads like "12.0 Seconds".
        report.setDuration(totalTime + " Seconds");
        TestExecSummary testExecSummary = report.getTestExecSummary();
        testExecSummary.setStatus(passed ? "OK" : "Failed");
        testExecSummary.setTimezone(TimeZone.getDefault().getDisplayName());
        testExecSummary.setRunStarted(runStarted);
        testExecSummary.setRunCompleted(runCompleted);
        testExecSummary.setTotalDuration(totalTime + " Seconds");
        testExecSummary.setProjectPath(projectPath);
        testExecSummary.setUser(System.getProperty("user.name"));
        testExecSummary.setCapabilities(capabilities);
        // A failed host name lookup shows as N/A instead of stopping the report.
        try {
            InetAddress adress = InetAddress.getLocalHost();
            testExecSummary.setMachineName(adress.getHostName());
        } catch (UnknownHostException e) {
            testExecSummary.setMachineName("N/A");
        }
        // The summary and the properties use the first device in the map's iteration order, and a
        // ConcurrentHashMap does not keep insertion order.
        if (devices.size() > 0) {
            DeviceSummary deviceSummary = report.getTestExecSummary().getDeviceSummary();
            DeviceGenericInfo deviceGenericInfo = devices.values().iterator().next();
            deviceSummary.setName(deviceGenericInfo.getName());
            deviceSummary.setManufacturer(deviceGenericInfo.getManufacture());
            deviceSummary.setModel(deviceGenericInfo.getModel());
            deviceSummary.setOperatingSystem(deviceGenericInfo.getOs());
            deviceSummary.setScreenSize(deviceGenericInfo.getScreenSize());
            deviceSummary.setSerialNumber(deviceGenericInfo.getSerialNumber());
            deviceSummary.setVersion(deviceGenericInfo.getVersion());

            // Runs only when a device was seen, so app.version and app.package reach
            // test.properties only in that case too.
            fillProperties(deviceGenericInfo, testProperties, appVersion, appPackage);
        }
        // The XML gets a reports element under its test_report root, and each step adds one report
        // element inside it.
        Document doc = buildXmlReport(devices.size() > 0, report);
        Element resultsNode = doc.createElement("reports");
        Node firstChild = doc.getFirstChild();
        firstChild.appendChild(resultsNode);
        // Numbers the steps as they enter the model; see the numbering block near the end of the
        // loop.
        SectionNumber sectionNumber = new SectionNumber(this);
        // Start result of the open group; group durations, failures and step statistics are added
        // to it until a stop step or a new start closes it.
        ReportResult currentGroup = null;
        for (int i = 0; i < steps.size(); i++) {
            // Step numbers begin at 1, so loop index i maps to key i + 1.
            List<Parameter> stepParams = this.stepParams.get(i + 1);
            Map<String, Object> stepProps = steps.get(i);
            boolean skipStep = false;
            Element reportNode = doc.createElement("report");
            resultsNode.appendChild(reportNode);

            ReportResult stepResult = new ReportResult();
            File imageFile = null;
            File imageFile2 = null;
            // Screenshots and scene files are handled only when the step has outFile; outFile2 and
            // pathToSceneImage are ignored without it.
            if (stepProps.containsKey("outFile")) {
                File origImageFile = new File(stepProps.get("outFile").toString());
                String linkToDump = (String) stepProps.get("linkToDump");
                if (origImageFile.exists()) {
                    // copyImage moves the file when it can, so the original path may be gone
                    // afterwards; this is why the outFile debug value below is replaced with the
                    // new location.
                    imageFile = resolveFile(origImageFile);
                    imageFile = copyImage(imageFile, imagesDir);
                    stepResult.setScreenshotPath("images/" + imageFile.getName());
                    stepResult.setLinkToScreenshot(CommonFuncs.coalesce(linkToDump, stepResult.getScreenshotPath()));
                    Element imageFileNode = doc.createElement("imageFile");
                    imageFileNode.setTextContent(origImageFile.getName());
                    reportNode.appendChild(imageFileNode);
                }
                if (stepProps.containsKey("outFile2")) {
                    File origImageFile2 = new File(stepProps.get("outFile2").toString());
                    if (origImageFile2.exists()) {
                        imageFile2 = resolveFile(origImageFile2);
                        imageFile2 = copyImage(imageFile2, imagesDir);
                        stepResult.setSecondScreenshotPath("images/" + imageFile2.getName());
                        stepResult.setLinkToScreenshot(CommonFuncs.coalesce(linkToDump, stepResult.getScreenshotPath()));
                        Element imageFileNode2 = doc.createElement("secondImageFile");
                        imageFileNode2.setTextContent(origImageFile2.getName());
                        reportNode.appendChild(imageFileNode2);
                    }
                }
                String sceneImage = (String) stepProps.get("pathToSceneImage");
                if (sceneImage != null) {
                    copySceneFiles(scenesDir, sceneImage);
                }
            }
            // String.valueOf turns a missing logLine into the text "null", so none of the prefix
            // tests below match it.
            String logLine = String.valueOf(stepProps.get("logLine"));
            // The CSV name uses the 0-based loop index: the third step writes monitor_data_2.csv.
            // Links hold only file names, relative to the report directory.
            if (logLine != null && logLine.equalsIgnoreCase("collect monitors information")) {
                File monitorFile = new File(outputDir, "monitor_data_" + i + ".csv");
                writeTextFile(monitorFile, String.valueOf(stepProps.get("text")));
                stepResult.setFileLinkPath(monitorFile.getName());
                stepResult.setFileLinkTitle("CSV file");
            } else if (logLine != null && logLine.startsWith("Stop video recording on device:")) {
                // Here text holds the video file path; the link is added only if that file exists.
                File videoFile = new File(String.valueOf(stepProps.get("text")));
                if (videoFile.exists()) {
                    stepResult.setFileLinkPath(videoFile.getName());
                    stepResult.setFileLinkTitle("Device video recording");
                    stepResult.setContainVideo(true);
                }
            } else if (logLine != null && logLine.startsWith("Get device log for device:")) {
                // Here the path key, not text, holds the log file location, and its existence is
                // not checked.
                stepResult.setFileLinkPath(new File(String.valueOf(stepProps.get("path"))).getName());
                stepResult.setFileLinkTitle("Log file");
            } else if (StepGroups.isStepsGroupStart(stepProps)) {
                if (currentGroup != null) {
                    currentGroup.setTotalDuration(currentGroup.getTotalTime() + " Seconds");
                    ReportResult endStepGroup = new ReportResult();
                    endStepGroup.setStopGroupStep(true);
                    report.getReportResults().add(endStepGroup);
                }
                stepResult.setStartGroupStep(true);
                currentGroup = stepResult;
            } else if (StepGroups.isStepsGroupStop(stepProps)) {
                stepResult.setStopGroupStep(true);
                if (currentGroup == null) {
                    skipStep = true;
                } else {
                    currentGroup.setTotalDuration(currentGroup.getTotalTime() + " Seconds");
                    currentGroup = null;
                }
            }
            stepResult.setStatus(passed ? "OK" : "Failed");
            // The escaped logLine serves as both the HTML title and the XML line text.
            String title = StringEscapeUtils.escapeHtml4(String.valueOf(stepProps.get("logLine")));
            stepResult.setTitle(title);
            if (stepProps.containsKey("text")) {
                String description = StringEscapeUtils.escapeHtml4(String.valueOf(stepProps.get("text")));
                // Each newline becomes <br> so multi-line text keeps its breaks in the HTML.
                description = description.replace("\n", "<br>\n");
                // Layout test text is raw JSON; buildLayoutHtml renders it from the unescaped
                // value, and the result replaces the escaped description.
                if (logLine != null && logLine.startsWith("Run Layout Test")) {
                    description = buildLayoutHtml((String) stepProps.get("text"));
                }
                stepResult.getResultData().setDescription(description);
                Element descriptionNode = doc.createElement("text");
                // The XML text node gets the same HTML markup as its text, which the transformer
                // escapes when writing.
                descriptionNode.setTextContent(description);
                reportNode.appendChild(descriptionNode);
            }
            // found is written only when the step also has a log key, and its value is lowercased:
            // TRUE gives true.
            if (stepProps.containsKey("log") && stepProps.get("found") != null) {
                Element logNode = doc.createElement("found");
                logNode.setTextContent(stepProps.get("found").toString()
                        .toLowerCase());
                reportNode.appendChild(logNode);
            }

            Element logLineNode = doc.createElement("line");
            logLineNode.setTextContent(title);
            reportNode.appendChild(logLineNode);

            // Every step key is copied to the debug properties as a string; removal and
            // relabelling happen later in renderHtml.
            for (String key : stepProps.keySet()) {
                Object property = stepProps.get(key);
                String value = String.valueOf(property);
                StringBuffer sb = new StringBuffer();
                // textArray must hold a String[]; {"a","b"} becomes "\na\nb\n".
                if (key.equalsIgnoreCase("textArray")) {
                    for (String s : (String[]) stepProps.get(key)) {
                        sb.append(s + "\n");
                    }
                    value = "\n" + sb.toString();
                }
                // Points at the copied screenshot, or is blank when the file was missing.
                if (key.equalsIgnoreCase("outFile")) {
                    if (imageFile != null) {
                        value = imageFile.getAbsolutePath();
                    } else {
                        value = "";
                    }
                }

                if (key.equalsIgnoreCase("outFile2")) {
                    if (imageFile2 != null) {
                        value = imageFile2.getAbsolutePath();
                    } else {
                        value = "";
                    }
                }
                stepResult.getResultDebugProperties().put(key, value);
            }

            // Only a Boolean true passes. A missing, false or non-Boolean status makes the step
            // Failed here, although addStep leaves the run passed when the status is not a
            // Boolean.
            boolean status = Boolean.TRUE == stepProps.get("status");

            Element statusNode = doc.createElement("status");
            statusNode.setTextContent(String.valueOf(status));
            reportNode.appendChild(statusNode);
            stepResult.setStatus(status ? "OK" : "Failed");
            // Any failing step inside a group marks the group Failed; a stop step clears
            // currentGroup first, so its own result does not count toward the group.
            if (currentGroup != null && !status) {
                currentGroup.setStatus("Failed");
            }
            // Start and stop entries carry no time. time must be an Integer in milliseconds: 2500
            // gives "2.5 Seconds", which is also added to the open group's statistics.
            if (stepProps.containsKey("time") &&
                    !(stepResult.isStartGroupStep() || stepResult.isStopGroupStep())) {
                double time = (Integer) stepProps.get("time") / 1000.0;
                stepResult.setTotalDuration(time + " Seconds");

                if (currentGroup != null) {
                    currentGroup.addStepStats(time, stepResult.getResultDebugProperties().get("status"));
                }
            }
            // Stop entries get -1. Ungrouped steps and group starts take nextSection, and steps
            // inside a group take nextSubsection.
            String stepNumber = "-1";
            if (!stepResult.isStopGroupStep()) {
                if (currentGroup == null || stepResult.isStartGroupStep()) {
                    stepNumber = sectionNumber.nextSection();
                } else {
                    stepNumber = sectionNumber.nextSubsection();
                }
            }
            stepResult.setStepIndex(stepNumber);

            // The XML node was already appended, so a skipped stop step is missing only from the
            // model.
            if (!skipStep) {
                report.getReportResults().add(stepResult);
            }

            if (stepParams != null) {
                stepResult.setParams(stepParams);
            }
        }
        // A group still open at the end is closed here: the end marker is inserted before the last
        // result, and that last result is renumbered with nextSection, which places it after the
        // group.
        if (currentGroup != null) {
            currentGroup.setTotalDuration(currentGroup.getTotalTime() + " Seconds");
            Element groupNode = null;
            ReportResult endStepGroup = new ReportResult();
            endStepGroup.setStopGroupStep(true);
            endStepGroup.setStepIndex("-1");
            int endOfGroupIndex = report.getReportResults().size() - 1;
            report.getReportResults().get(endOfGroupIndex).setStepIndex(sectionNumber.nextSection());
            report.getReportResults().add(endOfGroupIndex, endStepGroup);
        }
        // After we have all, attach monitoring
        attachMonitoring(report);
        renderHtml(report);
        writeXml(doc);
        saveTestProperties();
        waitForImageSteps = new ArrayList<Map<String, Object>>();
        return outputDir.getPath();
    }

    /**
     * Expects a JSON object that maps each layout name to an object of step name to boolean, plus
     * an optional Layout_elements string. Each layout becomes a list item marked Passed, or Failed
     * if any of its steps is false, followed by its element list and one list per step. All names
     * are HTML-escaped.
     */
    private String buildLayoutHtml(String text) {
        Map<String, Map<String, Boolean>> layoutsMap = new Gson().fromJson(text, Map.class);
        StringBuilder layoutHtml = new StringBuilder();
        layoutHtml.append("<ul>");
        for (String layoutName : layoutsMap.keySet()) {
            layoutHtml.append("<li>")
                    .append("<font size='+1'>").append(StringEscapeUtils.escapeHtml4(layoutName)).append("</font>");
            boolean passed = true;
            // Layout_elements is removed from the step map, so the step loop below sees only
            // boolean entries.
            String layoutElements = (String) ((Map) layoutsMap.get(layoutName)).remove("Layout_elements");
            Map<String, Boolean> layoutStepsMap = layoutsMap.get(layoutName);

            StringBuilder reportHtml = new StringBuilder();
            if (layoutElements != null && !layoutElements.isEmpty()) {
                // After escaping, braces become list markup: "{{a},{b}}" turns into
                // "<ol><li>a</li><li>b</li></ol>", and "{}" is dropped.
                reportHtml.append("<p>").append(StringEscapeUtils.escapeHtml4(layoutElements).replace("{{", "<ol><li>").
                        replace("}}", "</li></ol>")
                        .replace("{}", "").replace("},{", "</li><li>")).append("</p>");
            }
            for (String layoutStepName : layoutStepsMap.keySet()) {
                reportHtml.append("<ul>");
                // Unboxing needs a JSON boolean here; a value of another type throws.
                boolean stepStatus = layoutStepsMap.get(layoutStepName);
                if (stepStatus) {
                    reportHtml.append("<li><font color='green'>").append(StringEscapeUtils.escapeHtml4(layoutStepName))
                            .append("</font> - Passed</li>");
                } else {
                    reportHtml.append("<li><font color='red'>").append(StringEscapeUtils.escapeHtml4(layoutStepName))
                            .append("</font> - Failed</li>");
                    passed = false;
                }
                reportHtml.append("</ul>");
            }
            // The layout's status is known only after its steps are walked, so its step HTML is
            // built separately and appended after the status.
            layoutHtml.append(" - ").append(passed ? "Passed" : "Failed").append("</li>")
                    .append(reportHtml);
        }
        layoutHtml.append("</ul>");
        return layoutHtml.toString();
    }

    /**
     * Copies every file in the scene image's directory whose name starts with the scene file name;
     * for a scene path ending in shot.png, both shot.png and shot.png.meta are copied. A copy
     * failure is logged per file, and the other files are still copied.
     */
    private void copySceneFiles(File scenesDir, String sceneImage) {
        File sceneFile = new File(sceneImage);
        File sceneFilePathDir = sceneFile.getParentFile();
        if (sceneFilePathDir != null && sceneFilePathDir.isDirectory()) {
            for (File file : sceneFilePathDir.listFiles((java.io.FileFilter) new WildcardFileFilter(sceneFile.getName() + '*'))) {
                try {
                    FileUtils.copyFileToDirectory(file, scenesDir);
                } catch (IOException e) {
                    _log.error("Could not copy scene file " + file + " into " +
                            "directory " + scenesDir, e);
                }
            }
        }

    }

    /**
     * Moves the image into imagesDir with renameTo and falls back to a copy, which leaves the
     * source in place. The target path is returned in every case; a failed copy is only logged.
     */
    private File copyImage(File imageFile, File imagesDir) {
        File outImageFile = new File(imagesDir, imageFile.getName());
        if (!imageFile.renameTo(outImageFile)) {
            try {
                FileUtils.copyFile(imageFile, outImageFile);
            } catch (IOException e) {
                _log.error("Could not copy image " + imageFile + " into file " + outImageFile, e);
            }
        }
        return outImageFile;
    }

    /**
     * Strips and relabels each result's debug properties and sorts every result, then writes
     * report.vm from templatesDir into outputDir. Any failure, including a non-numeric time value
     * in formatMillis, is logged and costs only the HTML output.
     */
    protected void renderHtml(Report report) {
        com.torlelin.report.ReportWriter htmlReportWriter = new com.torlelin.report.ReportWriter(
                templatesDir.getAbsolutePath(), outputDir.getAbsolutePath());
        try {
            report.getReportResults().forEach(this::cleanResultProperties);
            report.getReportResults().stream().forEach(ReportResult::sort);
            htmlReportWriter.writeReports("report.vm", report);
        } catch (Exception e) {
            _log.error("Could not generate HTML report", e);
        }
    }

    private void cleanResultProperties(ReportResult result) {
        removeInternalProperties(result.getResultDebugProperties().getProperties());
        result.getResultDebugProperties().getProperties().forEach(this::translateProperty);
    }

    private void removeInternalProperties(List<Property> resultProperties) {
        // List.remove uses equals, so these drop the first entry that Property considers equal to
        // one built from the key alone. The raw time value leaves the HTML, while its "time (ms)"
        // copy stays.
        resultProperties.remove(new Property("step.index"));
        resultProperties.remove(new Property("time"));
    }

    private void translateProperty(Property property) {

        // time (ms) is converted to seconds before the label lookup changes its key. Keys are
        // trimmed for the lookup only, and unknown keys keep their raw names.
        if (property.getKey().equals("time (ms)")) {
            property.setValue(formatMillis(property.getValue()));
        }
        String newKey = labelNames.get(property.getKey().trim());
        if (newKey != null) {
            property.setKey(newKey);
        }
    }

    private String formatMillis(String stringValue) {

        // "2501" gives 2.501 seconds, printed as 2.51 by the ceiling format; a value that is not a
        // whole number throws NumberFormatException.
        long value = Long.parseLong(stringValue);
        double seconds = (double) value / 1000;
        return durationFormat.format(seconds);
    }




    @Override
    public File getOutputDir() {
        return outputDir;
    }

    @Override
    public void setOutputDir(File outputDir) {
        // Creates the directory and any missing parents when it does not exist yet.
        this.outputDir = outputDir;
        if (!this.outputDir.exists()) {
            this.outputDir.mkdirs();
        }
    }

    @Override
    public void setApplicationTitle(String title) {
        this.title = title;
    }

    @Override
    public void setProjectPath(String projectPath) {

        this.projectPath = projectPath;
    }

    @Override
    public void setGenerateHtml(boolean generateHtml) {
        this.generateHtml = generateHtml;

    }

    /**
     * Escapes text for HTML output. Null becomes "", and text starting with "html:" is passed
     * through without the prefix. Runs of spaces alternate between a space and &nbsp;, so three
     * spaces become " &nbsp; ". Newlines become <br/>, and characters at or above 160 become
     * numeric references: 'é' (233) becomes "&#233;".
     */
    public static String escapeForHtml(String data) {
        if (data == null) {
            return "";
        }

        // If the user entered HTML directly, don't modify it
        if (data.startsWith("html:")) {
            return data.substring("html:".length());
        }

        StringBuffer buffer = new StringBuffer(data.length());
        boolean lastWasBlankChar = false;
        int len = data.length();
        char c;

        for (int i = 0; i < len; i++) {
            c = data.charAt(i);
            if (c == ' ') {
                // Alternate plain spaces and &nbsp; so runs of spaces are kept.
                if (lastWasBlankChar) {
                    lastWasBlankChar = false;
                    buffer.append("&nbsp;");
                } else {
                    lastWasBlankChar = true;
                    buffer.append(' ');
                }
                continue;
            } else {
                lastWasBlankChar = false;
            }

            // HTML Special Chars
            if (c == '"') {
                buffer.append("&quot;");
            } else if (c == '&') {
                buffer.append("&amp;");
            } else if (c == '<') {
                buffer.append("&lt;");
            } else if (c == '>') {
                buffer.append("&gt;");
            } else if (c == '\n') {
                buffer.append("<br/>");
            } else {
                // Characters above U+FFFF arrive as two surrogate code units, and each unit is
                // written as its own numeric reference.
                int ci = 0xffff & c;
                if (ci < 160) // below 160: copied as is
                {
                    buffer.append(c);
                } else {
                    // Otherwise use a numeric character reference
                    buffer.append("&#");
                    buffer.append(new Integer(ci).toString());
                    buffer.append(';');
                }
            }
        }
        return buffer.toString();
    }

    public String getTestName() {
        return testName;
    }

    @Override
    public void setTestName(String testName) {
        this.testName = testName;
    }

    @Override
    public void setDescription(String description) {
    }

    private void writeTextFile(File file, String text) {
        // Overwrites the file using the platform's default charset; a failure is only logged.
        try (BufferedWriter output = new BufferedWriter(new FileWriter(file))) {
            output.write(text);
        } catch (IOException e) {
            _log.error("Failed to write to file " + file, e);
        }
    }

    /**
     * Builds test_report with an info section holding test_info and device_info. device_info is
     * always present but gets child nodes only when hasDevice is true. Values come from the Report
     * summary that generateReport filled just before.
     */
    private Document buildXmlReport(boolean hasDevice, Report report) {
        Document doc = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.newDocument();

            Element rootNode = doc.createElement("test_report");
            doc.appendChild(rootNode);
            Element infoNode = doc.createElement("info");
            rootNode.appendChild(infoNode);
            Element testInfoNode = doc.createElement("test_info");
            infoNode.appendChild(testInfoNode);
            Element deviceInfoNode = null;
            deviceInfoNode = doc.createElement("device_info");
            infoNode.appendChild(deviceInfoNode);
            Element testStatusNode = doc.createElement("test_status");
            testStatusNode.setTextContent(report.getTestExecSummary().getStatus());
            testInfoNode.appendChild(testStatusNode);

            Element timezone = doc.createElement("time_zone");
            timezone.setTextContent(report.getTestExecSummary().getTimezone());
            testInfoNode.appendChild(timezone);


            Element runStartedNode = doc.createElement("run_started");
            runStartedNode.setTextContent(runStarted);
            testInfoNode.appendChild(runStartedNode);
            Element totalTime = doc.createElement("total_time");
            totalTime.setTextContent(String.valueOf(this.totalTime));
            testInfoNode.appendChild(totalTime);
            Element project = doc.createElement("project");
            project.setTextContent(projectPath);
            testInfoNode.appendChild(project);
            Element user = doc.createElement("user");
            user.setTextContent(System.getProperty("user.name"));
            testInfoNode.appendChild(user);

            Element machineName = doc.createElement("machine_name");
            machineName.setTextContent(report.getTestExecSummary().getMachineName());
            testInfoNode.appendChild(machineName);
            if (hasDevice) {
                Element nameNode = doc.createElement("device_name");
                nameNode.setTextContent(report.getTestExecSummary().getDeviceSummary().getName());
                deviceInfoNode.appendChild(nameNode);
                Element manufactureNode = doc.createElement("manufacture");
                manufactureNode.setTextContent(report.getTestExecSummary().getDeviceSummary().getManufacturer());
                deviceInfoNode.appendChild(manufactureNode);
                Element modelNode = doc.createElement("model");
                modelNode.setTextContent(report.getTestExecSummary().getDeviceSummary().getModel());
                deviceInfoNode.appendChild(modelNode);
                Element osNode = doc.createElement("os");
                osNode.setTextContent(report.getTestExecSummary().getDeviceSummary().getOperatingSystem());
                deviceInfoNode.appendChild(osNode);
                Element serialNumberNode = doc.createElement("serial_number");
                serialNumberNode.setTextContent(report.getTestExecSummary().getDeviceSummary().getSerialNumber());
                deviceInfoNode.appendChild(serialNumberNode);
                Element versionNode = doc.createElement("version");
                versionNode.setTextContent(report.getTestExecSummary().getDeviceSummary().getVersion());
                deviceInfoNode.appendChild(versionNode);
                Element versionMajor = doc.createElement("versionMajor");
                versionMajor.setTextContent(report.getTestExecSummary().getDeviceSummary().getVersionMajor());
                deviceInfoNode.appendChild(versionMajor);
                Element screenSize = doc.createElement("screen_size");
                screenSize.setTextContent(report.getTestExecSummary().getDeviceSummary().getScreenSize());
                deviceInfoNode.appendChild(screenSize);
            }
        } catch (Exception exc) {
            _log.warn("Failed to init report.xml", exc);
        }
        return doc;
    }

    private void writeXml(Document doc) {
        Source source = new DOMSource(doc);
        // Writes report.xml in UTF-8 with indentation; any failure is logged as a warning and does
        // not affect the other outputs.
        try (OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(new File(outputDir, "report.xml")), "UTF-8")) {
            StreamResult result = new StreamResult(os);

            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, result);


        } catch (Exception exc) {
            _log.warn("Failed to write report.xml", exc);
        }
    }

    private void saveTestProperties() {
        try {
            // Writes the accumulated testProperties to test.properties in the output directory;
            // any failure is logged as a warning.
            FileWriter os = new FileWriter(new File(outputDir,
                    "test.properties"));
            testProperties.store(os, null);
            os.close();
        } catch (Exception exc) {
            _log.warn("Failed to write test.properties", exc);
        }
    }

    @Override
    public void setId(String id) {
    }

    @Override
    public String getFailedStepName() {
        for (int i = 0; i < steps.size(); i++) {
            Map<String, Object> stepProps = steps.get(i);
            if (stepProps.containsKey("status")
                    && stepProps.get("status") instanceof Boolean) {
                boolean status = (Boolean) stepProps.get("status");
                if (!status) {
                    String stepIndex = null;
                    try {
                        // A non-String value throws ClassCastException, which is caught so the
                        // placeholder is used.
                        stepIndex = (String) stepProps.get("step");
                    } catch (Exception e) {
                        _log.debug("getFailedStepName: could not obtain step propery from step map");
                    }
                    String logLine = null;
                    try {
                        logLine = (String) stepProps.get("logLine");
                    } catch (Exception e) {
                        _log.debug("getFailedStepName: could not obtain logLine propery from step map");
                    }
                    if (stepIndex == null)
                        stepIndex = "Unknown step number";
                    if (logLine == null)
                        logLine = "Unknown step name";
                    return stepIndex + ":" + logLine;
                }
            }
        }
        return null;
    }

    @Override
    public String getFailedErrorMessage() {
        for (int i = 0; i < steps.size(); i++) {
            Map<String, Object> stepProps = steps.get(i);
            if (stepProps.containsKey("status")
                    && stepProps.get("status") instanceof Boolean) {
                boolean status = (Boolean) stepProps.get("status");
                if (!status) {
                    String errorMessage = null;
                    try {
                        errorMessage = (String) stepProps.get("errorMessage");
                    } catch (Exception e) {
                        _log.debug("getFailedStepName: could not obtain errorMessage propery from step map");
                    }
                    if (errorMessage == null)
                        errorMessage = "Unknown error message";
                    return errorMessage;
                }
            }
        }
        return null;
    }

    /**
     * Returns the file unchanged; generateReport passes each existing screenshot through it before
     * copying, so a subclass can map the recorded path to another file.
     */
    protected File resolveFile(File file) {
        return file;
    }

    /**
     * Takes the last device in the map's iteration order and looks up its monitor by serial
     * number, collecting samples since the monitorStartTime of the latest step. The report always
     * gets a list, which is empty when no device or monitor is found.
     */
    public void attachMonitoring(Report report) {
        List samples = null;
        if (devices.size() > 0) {
            Iterator<DeviceGenericInfo> iter = devices.values().iterator();
            DeviceGenericInfo info = null;
            while (iter.hasNext()) {
                info = iter.next();
            }

            if (info != null) {
                DeviceMonitor deviceMonitor = DeviceMonitorManager.getInstance().getMonitor(info.getSerialNumber());
                if (deviceMonitor != null) {
                    samples = deviceMonitor.getSamplesSince(monitorStartTime);
                }
            }
        }

        if (samples == null) {
            samples = new ArrayList<>();
        }
        report.setMonitoringSamples(samples);
    }

    @Override
    public List<Map<String, Object>> getSteps() {
        return steps;
    }

    /**
     * Null values are skipped. device.majorVersion keeps the part before the first dot: "12.4.1"
     * becomes "12.x". A null device version leaves device.majorVersion unset.
     */
    public static void fillProperties(DeviceGenericInfo deviceInfo, Properties properties, String appVersion, String appPackage) {
        if (deviceInfo != null) {
            setPropertyIfNotNull(properties, "device.name", deviceInfo.getName());
            setPropertyIfNotNull(properties, "device.manufacture", deviceInfo.getManufacture());
            setPropertyIfNotNull(properties, "device.model", deviceInfo.getModel());
            setPropertyIfNotNull(properties, "device.os", deviceInfo.getOs());
            setPropertyIfNotNull(properties, "device.screenSize", deviceInfo.getScreenSize());
            setPropertyIfNotNull(properties, "device.serialNumber", deviceInfo.getSerialNumber());
            setPropertyIfNotNull(properties, "device.version", deviceInfo.getVersion());
            // The version is split on dots and ".x" is appended to the first part, so a version
            // with no dot, like "12", still gives "12.x".
            setPropertyIfNotNull(properties, "device.majorVersion", deviceInfo.getVersion() == null ? null : String.valueOf(deviceInfo.getVersion().split("\\.")[0] + ".x"));

        }

        setPropertyIfNotNull(properties, "app.version", appVersion);
        setPropertyIfNotNull(properties, "app.package", appPackage);

    }

    private static void setPropertyIfNotNull(Properties properties, String key, String value) {
        // Properties rejects null keys and values, so both are skipped here.
        if (key == null || value == null) {
            return;
        }

        properties.setProperty(key, value);
    }

    private static String classifyResolution(String screenSize) {
        if (screenSize == null) {
            return "Unknown";
        }
        String[] split = screenSize.split("x");
        if (split.length != 2) {
            return "Unknown";
        } else {
            try {
                long value = Integer.parseInt(split[0]) * Integer.parseInt(split[1]);

                if (value <= 480 * 640) {
                    return "Small";
                } else if (value <= 640 * 1136) {
                    return "Normal";
                } else {
                    return "Large";
                }

            } catch (Exception e) {
                return "Unknown";
            }
        }
    }

    @Override
    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    @Override
    public void setStatus(boolean status) {
        this.passed = status;
    }

    @Override
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    @Override
    public void setCapabilities(Map<String, Object> capabilities) {
        this.capabilities =  capabilities;
    }


}
