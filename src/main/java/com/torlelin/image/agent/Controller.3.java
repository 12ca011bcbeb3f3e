package com.torlelin.image.agent;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AdbDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceType;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.DeviceRegistry;
import com.torlelin.image.ElementResult;
import com.torlelin.image.ImageElement;
import com.torlelin.image.ImageObject;
import com.torlelin.image.ImageSearchService;
import com.torlelin.image.LocatorType;
import com.torlelin.image.TemplateImage;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.agent.appiphone.uinative.UiDumpTextExtractor;
import com.torlelin.image.agent.report.PropertiesReport;
import com.torlelin.image.agent.report.ReportSession;
import com.torlelin.image.agent.report.Reporter;
import com.torlelin.image.agent.report.ReporterRegistry;
import com.torlelin.image.matcher.AdvanceSimilarityMatcher;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.ZoneManager;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.ThreadUtils;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

@SuppressWarnings("rawtypes")
public class Controller implements ControllerInterface, ElementWaiter {
    private static final Logger log = Logger.getLogger(Controller.class.getName());
    private String clientID = null;

    private String language = null;
    private String defaultWebView = null;

    private Map<String, ?> respondForCapture(CommandStatus st) {
        try {
            return buildResponseWithSt(st, 25);
        } catch (Throwable t) {
            log.error("Failed to add response of command Capture", t);
            throw t;
        }
    }

    private void loginfo(Object obj) {
        log.info(clientID + ": " + obj);
    }

    private void logwarn(Object obj) {
        log.warn(clientID + ": " + obj);
    }

    private void logwarn(Object obj, Throwable t) {
        log.warn(clientID + ": " + obj, t);
    }

    private ImageSearchService zoneController;
    private String projectBaseDirectory;
    private boolean focused = false;
    private File controllerRunDataDir = null;

    public Map<String, Object> getCoordinateColor(int x, int y) {
        try {
            setCommandLogLine(getSt(), "Get color in coordinate (" + x + "," + y + ")");
            getSt().setScreen(getScreen(false));
            int imageWidth = getSt().getScreen().getWidth();
            int imageHeight = getSt().getScreen().getHeight();

            getSt().setStatus(true);
            // Only the upper bounds are checked; the throw is caught below, and the caller then
            // gets a result element with color -1 instead of a failure.
            if (x >= imageWidth) {
                getSt().setStatus(false);
                getSt().setErrorMessage("X coordinate is out of bounds ");
                throw new InternalException(null, "X coordinate is out of bounds ", InternalException.USER_INPUT_ERROR);
            }
            if (y >= imageHeight) {
                getSt().setStatus(false);
                getSt().setErrorMessage("Y coordinate is out of bounds ");
                throw new InternalException(null, "Y coordinate is out of bounds ", InternalException.USER_INPUT_ERROR);
            }
            // Masking with 0xFFFFFF drops the alpha byte so the number reported is pure RGB; for
            // example opaque red 0xFFFF0000 becomes 16711680 (0xFF0000).
            int color = getScreen(false).getImage().getRGB(x, y) & 0xFFFFFF;
            Color c = new Color(color);
            String redStr = Integer.toString(c.getRed());
            String greenStr = Integer.toString(c.getGreen());
            String blueStr = Integer.toString(c.getBlue());
            getSt().setText("The RGB color is: " + color + " (0x" + Integer.toHexString(color).toUpperCase() + " R: " + redStr + ", G: " + greenStr + ", B: "
                    + blueStr + ")");
            getSt().setElement(ElementResult.builder().location(new Point(x, y)).color(color).build());
        } catch (Throwable e) {
            // Any failure, including an out-of-range coordinate, is reported through color -1
            // rather than through an exception.
            log.warn("Cannot get coordinate color ", e);
            getSt().setElement(ElementResult.builder().location(new Point(x, y)).color(-1).build());
        }

        return buildResponse(5);
    }

    public Map<String, ?> captureElement(String nameIn, int x, int y, int width, int height, int sensitivity) {
        String name = modifyElementNameIfNeeded(nameIn);
        setCommandLogLine(getSt(), "Capture element: '" + name + "'");
        getSt().setScreen(getScreen(false));
        int imageWidth = getSt().getScreen().getWidth();
        int imageHeight = getSt().getScreen().getHeight();
        getSt().setStatus(true);
        if (x >= imageWidth) {
            getSt().setStatus(false);
            getSt().setErrorMessage("X coordinate is out of bounds");
        } else if (y >= imageHeight) {
            getSt().setStatus(false);
            getSt().setErrorMessage("Y coordinate is out of bounds");
        } else {
            // distX and distY are the exclusive right and bottom edges, clamped to the screen, so
            // the sub-image never runs past the capture; e.g. x=900, width=200 on a 1000-wide
            // screen gives a 100-pixel-wide region.
            int distX = x + width;
            if (width > 0) {
                if (distX > imageWidth) {
                    distX = imageWidth;
                }
            } else {
                getSt().setStatus(false);
                getSt().setErrorMessage("Width is out of bounds");
            }

            int distY = y + height;
            if (height > 0) {
                if (distY > imageHeight) {
                    distY = imageHeight;
                }
            } else {
                getSt().setStatus(false);
                getSt().setErrorMessage("Height is out of bounds");
            }
            // Sensitivity is capped at 98, so values of 99 and above are stored as 98.
            if (sensitivity >= 99) {
                sensitivity = 98;
            }
            if (getSt().isStatus()) {
                BufferedImage originalImage = getScreen(false).getImage();
                // The region is cloned because getSubimage shares pixel data with the full
                // screenshot; without the copy the template would keep the whole screen image
                // alive.
                BufferedImage selectedRegion = ImageUtils.cloneImage(originalImage.getSubimage(x, y, (distX - x), (distY - y)));
                TemplateImage ti = new TemplateImage();
                ti.setImage(selectedRegion);
                ti.setFilterType(AdvanceSimilarityMatcher.getInstance());
                ti.setSensitivity(sensitivity);
                ti.setHeight(selectedRegion.getHeight());
                ti.setWidth(selectedRegion.getWidth());
                getSt().setElement(ElementResult.builder().image(ti).location(new Point(x, y)).width(selectedRegion.getWidth()).height(selectedRegion.getHeight()).build());
                ImageObject imageObject = new ImageObject(ti);
                // A rejected name turns the whole capture into a failure, and the object is not
                // added to the shared list.
                boolean status = imageObject.assignName(name, false, true);
                if (!status) {
                    getSt().setStatus(status);
                    getSt().setErrorMessage("Invalid object name");
                }
                if (getSt().isStatus()) {
                    ZoneManager.sharedObjects.add(imageObject);
                    // Keep at most 10 captured objects, releasing the oldest one.
                    if ((ZoneManager.sharedObjects.size() > 10)) {
                        ((ImageElement) ZoneManager.sharedObjects.remove(0).getObjects().get(0)).getTemplate().clearCache();
                    }
                }
            }
        }

        return buildResponse(5);
    }

    public Map<String, ?> waitForWindow(String windowName, int timeout) {
        final CommandStatus st = new CommandStatus();
        disableSt();
        final long t = System.currentTimeMillis();
        setCommandLogLine(st, "Wait for window " + windowName);
        st.setFound(false);
        try {
            final DeviceControl handler = getUiHandler();
            while (true) {
                // Running out of time is not an error: status stays true and found stays false, so
                // callers must check found.
                if (System.currentTimeMillis() - t > timeout) {
                    st.setStatus(true);
                    return buildResponseWithSt(st, 5);
                }
                String[] apps = handler.getWindowTitles();
                boolean brk = false;
                for (String app : apps) {
                    // The window name is tried both as a case-insensitive substring and as a
                    // regular expression; a name with regex metacharacters that is not a valid
                    // pattern makes matches throw, which ends up in the catch below.
                    if (app.toLowerCase().contains(windowName.toLowerCase()) || app.matches(".*" + windowName + ".*")) {
                        brk = true;
                        break;
                    }
                }
                if (brk) {
                    break;
                }
                // The window titles are polled every 500 ms until a match or the timeout.
                ThreadUtils.sleep(500L);
            }
            setApplicationTitle(windowName);
            setCommandLogLine(st, "Wait for window " + windowName);
            st.setStatus(true);
            st.setFound(true);
            return buildResponseWithSt(st, 5);
        } catch (Throwable t1) {
            return buildExceptionResponseWithSt(st, t1, "Wait for window failed");
        }
    }

    public Map<String, ?> capture() {
        return capture("Capture");
    }

    public Map<String, ?> drop() {
        disableSt();
        return dropWithStat(new CommandStatus());
    }

    private Map<String, ?> dropWithStat(CommandStatus st) {
        try {
            loginfo("Drop all");
            setCommandLogLine(st, "Agent drop all zones");
            // Zones are saved before the image matches are cleared, so drop does not lose
            // repository changes.
            ZoneManager.getInstance().saveAll();
            boolean dropImages = ProjectModel.getInstance().getProject().isEnabled(ProjectProperty.DROP_IMAGES);
            if (zoneController != null && dropImages) {
                zoneController.clearZoneMatches();
                // The garbage collector is asked to run only after cached zone images are
                // released, and only when the project enables DROP_IMAGES.
                System.gc();
            }
            ZoneManager.sharedObjects = new ArrayList<ImageObject>();
            st.setStatus(true);
            // stop is static, so clearing it here affects every Controller instance.
            stop = false;
            currentWindowId = -1;
            // opsTimeout, focus and OCR language go back to their defaults so the next session
            // starts clean.
            opsTimeout = 10000;// revert to default
            focused = false;
            st.setFocused(false);
            language = null;// revert to default
            // Erase any temporary .png files that remained.
            if (reporters == null && controllerRunDataDir != null) {
                // Drop only clears leftover .png files when no test reporters were set up, so
                // screenshots of a running report are kept; a null listFiles result (directory
                // missing or unreadable) is skipped.
                final File[] listFiles = controllerRunDataDir.listFiles();
                if (listFiles != null) {
                    for (File file : listFiles) {
                        if (file.getName().toLowerCase().endsWith(".png")) {
                            file.delete();
                        }
                    }
                }
            }
            for (Device d : DeviceManager.getInstance().getDevices()) {
                d.reset();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        final Map<String, Object> returnMap = new HashMap<String, Object>();
        returnMap.put("logLine", st.getLogLine());
        returnMap.put("status", true);
        return returnMap;
    }

    private static boolean stop = false;

    public Map<String, ?> maximize() {
        try {
            setCommandLogLine(getSt(), "Maximize window");
            DeviceControl uiHandler = getUiHandler();
            uiHandler.maximizeWindow(getAppTitle(), currentWindowId);
            if (winActiveWait(getSt())) {
                getSt().setStatus(true);
            }
            getSt().setScreen(getScreen(false));
            return buildResponse(5);
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to maximize window");
        }
    }

    private int currentWindowId = -1;
    private Integer opsTimeout = 10000;

    final LocatorType checkZoneAndElement(String zoneName, String element) {
        checkStop();
        // The device handler is attached lazily from the registry, keyed by the current
        // application title.
        if (zoneController.getDeviceHandler() == null) {
            DeviceControl handler = DeviceRegistry.getInstance().getHandler(getAppTitle());
            zoneController.setDeviceHandler(handler);
        }
        // The reserved zone names TEXT, NATIVE, HYBRID and WEB are recognized before the
        // default-name substitution, so they never reach the repository lookup and need no element
        // name.
        if ("TEXT".equalsIgnoreCase(zoneName)) {
            log.debug("Will use OCR");
            return LocatorType.OCR;
        }

        if ("NATIVE".equalsIgnoreCase(zoneName)) {
            log.debug("Will use NATIVE");
            return LocatorType.NATIVE;
        }

        if ("HYBRID".equalsIgnoreCase(zoneName) || "WEB".equalsIgnoreCase(zoneName)) {
            return LocatorType.WEB;
        }

        if (zoneName == null || zoneName.isEmpty()) {
            log.debug("Zone name was set to default");
            zoneName = "default";
        }
		// A "runtime" zone skips the repository lookup and the element-name check.
		if ("runtime".equalsIgnoreCase(zoneName)) {
			return LocatorType.ELEMENT;
		}
        if ((element == null) || element.isEmpty()) {
            throw new InternalException(null, "Element wasn't set", InternalException.USER_INPUT_ERROR);
        }
        List<ImageElement> list = zoneController.getElements(zoneName, element);
        // A complex element wins over plain elements with the same name; composition is only tried
        // when no element is found at all.
        for (ImageElement imageElement : list) {
            if (imageElement.isComplex()) {
                log.debug("Will use Complex");
                return LocatorType.COMPLEX;
            }
        }
        if (list.size() > 0) {
            // Plain image elements are the usual result once the repository has any match for the
            // zone and element.
            log.debug("Will use Element");
            return LocatorType.ELEMENT;
        }
        if (zoneController.isComposition(zoneName, element, false)) {
            log.debug("Will use Composition2");
            return LocatorType.COMPOSE;
        }
        throw new InternalException(null, "Object repository doesn't contain: " + zoneName + "\\" + element, InternalException.USER_INPUT_ERROR);
    }

    private ReportSession reportCollector;
    private int sensitivity = 0;
    private int ocrZoom = -1;
    private boolean ocrProcessAll = false;
    private String ocrTrainingPath = null;
    private String textColor = null;
    String textColor2 = null;
    private Boolean showImageInReport = null;
    private Boolean showImageInReportOnlyWhenError = null;

    public Map<String, ?> setReporter(String type, String dir) {
        return setReporter(type, dir, null);
    }

    @Override
    public Map<String, ?> setReporter(String testType, String projectPath, String testName) {
        final CommandStatus st = new CommandStatus();
        final String reporterType = testType;
        disableSt();
        setReportFlags();
        setCommandLogLine(st, "Start test " + testName);
        testName = checkEmptyZoneName(testName);
        resetMonitoringData();
        final String appTitle = getAppTitle();
        final String reportDir = createFileMapping(generateNextReportTestDirectory(projectPath), false);
        String rt = reporterType;
        reporters = ReporterRegistry.getInstance().createReporters(rt);
        // In grid mode the properties reporter is attached once per ManagerHelper: the
        // data-collection flag keeps later setReporter calls from adding a second one.
        if (ProductConfig.macGridMode && !managerHelper.isDataCollectionActive()) {
            dataCollectionReporter = new PropertiesReport();
            reporters.add(dataCollectionReporter);
            managerHelper.setDataCollectionActive(true);
        }
        for (Reporter reporter : reporters) {
            reporter.setId(clientID);
            reporter.setApplicationTitle(appTitle);
            reporter.setProjectPath(getClientPathFromLocalPath(projectBaseDirectory));
        }

        // Unlike drop, this path assumes controllerRunDataDir was assigned beforehand; it is
        // created on demand so the .png cleanup below has a directory to list.
        if (!controllerRunDataDir.exists()) {
            controllerRunDataDir.mkdirs();
        }
        // Erase any temporary .png files that remained.
        for (File file : controllerRunDataDir.listFiles()) {
            if (file.getName().toLowerCase().endsWith(".png")) {
                file.delete();
            }
        }

        // The test name passed here may still be null; the "Untitled" default is only applied to
        // the reporters below, not to the report session.
        final File testDir = reportCollector.startReport(testName, reportDir, null);
        for (Reporter r : reporters) {
            r.setReportDirectory(testDir);
            if (testName == null) {
                testName = "Untitled";
            }
            r.setTestName(testName);
        }
        st.setStatus(false);
        // A null test directory from the report session means the test did not start; status stays
        // false and no path is returned.
        if (testDir != null) {
            st.setText(testDir.getAbsolutePath());
            st.setStatus(true);
        }

        return buildResponseWithSt(st, 1);
    }

    private List<Reporter> reporters = null;
    private PropertiesReport dataCollectionReporter = null;
    public ManagerHelper managerHelper = new ManagerHelper();

    private void setReportFlags() {
        // Report image flags default to true only when not set earlier; an explicit false is kept.
        if (showImageInReport == null) {
            showImageInReport = true;
        }
        if (showImageInReportOnlyWhenError == null) {
            showImageInReportOnlyWhenError = true;
        }
    }

    @Override
    public Map<String, ?> getText(String zoneName) {
        try {
            setCommandLogLine(getSt(), "Get text from zone " + zoneName);
            boolean winActive = winActiveWait(getSt());
            getSt().setScreen(getScreen(false));
            if (winActive) {
                try {
                    final DeviceControl handler = getUiHandler();
                    if ("TEXT".equalsIgnoreCase(zoneName)) {
                        OcrHelper ocr = OcrHelper.getInstance();
                        BufferedImage captureScreen = getScreenInFullQuality(false).getImage();
                        getSt().setText(ocr.getText(captureScreen, getWindow(), ocrZoom, ocrProcessAll, textColor != null, ocrTrainingPath, textColor, sensitivity,
                                null, language));
                        getSt().setStatus(true);
                    } else if ("NATIVE".equalsIgnoreCase(zoneName)) {
                        try {
                            // Android devices that support a fallback get a second dump attempt
                            // through another path; other devices rethrow, and the outer handler
                            // reports the failure.
                            UiNode root = handler.getDump(CodeLoc.CL0128, new String[]{"@text"});
                            // A null dump leaves status unchanged and no text is set.
                            if (root != null) {
                                getSt().setText(UiDumpTextExtractor.getLayoutText(root));
                                getSt().setStatus(true);
                            }
                        } catch (Exception e) {
                            if (handler.getDeviceType() == DeviceType.ANDROID && handler.isDumpFallbackAvailable()) {
                                getSt().setText(UiDumpTextExtractor.getLayoutText(handler.getDump(CodeLoc.CL0129, new String[]{"@text"})));
                                getSt().setStatus(true);
                            } else {
                                throw e;
                            }
                        }
                    } else if ("HYBRID".equalsIgnoreCase(zoneName) || "WEB".equalsIgnoreCase(zoneName)) {
                        String defaultElement = defaultWebView;
                        WebElement e = handler.getWebView(defaultElement, 0, null);
                        String result = null;
                        JSResult jsResult = null;
                        // WP8 gets a script that walks the DOM by hand, skipping script, noscript
                        // and style nodes; other platforms read innerText of the first element
                        // child of the document.
                        String code = handler.getDeviceType() == DeviceType.WP8
                                ? "result='<empty>';function getTextRecursive(element){var text=[];var self=arguments.callee;var el,els=element.childNodes;for(var i=0,iLen=els.length;i<iLen;i++){el=els[i];if(el.nodeType==1&&el.tagName&&el.tagName.toLowerCase()!='script'&&el.tagName.toLowerCase()!='noscript'&&el.tagName.toLowerCase()!='style'){text.push(self(el));}else if(el.nodeType==3){text.push(el.data);}}return text.join('');}result=getTextRecursive(document.body);"
                                : "result = '<empty>'; for( var i = 0; i < document.childNodes.length; i++) { if(document.childNodes[i].tagName) {result = document.childNodes[i].innerText; break;}}";
                        result = handler.executeScript(e, 0, code, opsTimeout);
                        getSt().setScreen(handler.captureScreen(true));
                        jsResult = null;
                        try {
                            jsResult = JSResult.createJSResult(result);
                        } catch (Exception e1) {
                            log.warn("failed to create JSResult from :" + result, e1);
                            jsResult = JSResult.createJSResult(StringEscapeUtils.unescapeJson(result));
                        }
                        getSt().setText(jsResult.getResult());
                        getSt().setStatus(jsResult.isSucceed());
                    } else {
                        getSt().setText(zoneController.getZoneText(zoneName, getWindow()));
                        getSt().setStatus(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getSt().setErrorMessage("Failed to get zone " + zoneName + " text");
                    getSt().setException(e);
                }
            }
            return buildResponse(5);
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get zone " + zoneName + " text", 5);
        }
    }

    public Map<String, ?> getAllZonesWithElement(String element) {
        setCommandLogLine(getSt(), "Get all zones with element");
        List<String> zones = zoneController.getZonesWithElement(element);
        getSt().setStatus(true);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < zones.size(); i++) {
            if (i != 0) {
                text.append(",");
            }
            text.append(zones.get(i));
        }

        getSt().setText(text.toString());
        return buildResponse(5);
    }

    public Map<String, ?> getTextIn(String zoneName, String elementName, int posIndex, String direction, int x, int y) {
        return getTextIn(zoneName, elementName, posIndex, zoneName, direction, x, y);
    }

    public Map<String, ?> getTextIn(String zoneName, String elementName, int posIndex, String textZoneName, String direction, int x, int y) {
        return getTextIn(zoneName, elementName, posIndex, textZoneName, direction, x, y, 0, 0);
    }

    public Map<String, ?> getTextIn(String zoneName, String elementName, int posIndex, String textZoneName, String direction, int x, int y, int width,
            int height) {
        try {
            String elementNameFinal = modifyElementNameIfNeeded(elementName);
            // direction is lowercased here before it is null-checked below, so a null direction
            // fails with a NullPointerException rather than the direction message.
            setCommandLogLine(getSt(), "Get text from zone " + textZoneName + ", " + direction.toLowerCase() + " to " + zoneName + ":" + elementNameFinal);
            LocatorType type = checkZoneAndElement(zoneName, elementNameFinal);
            if (direction == null || direction.isEmpty()) {
                throw new InternalException(null, "Direction should be set to: up, down, left, right or inside", InternalException.USER_INPUT_ERROR);
            }
            if (!(direction.equalsIgnoreCase("up") || direction.equalsIgnoreCase("down") || direction.equalsIgnoreCase("left")
                    || direction.equalsIgnoreCase("right") || direction.equalsIgnoreCase("inside"))) {
                throw new InternalException(null, "Direction should be set to: up, down, left, right or inside", InternalException.USER_INPUT_ERROR);
            }
            if (winActiveWait(getSt())) {
                final DeviceControl handler;
                try {
                    handler = getUiHandler();
                    getSt().setElement(waitForElementInt(zoneName, elementNameFinal, posIndex, opsTimeout, getWindow(), type, 0, null, textColor, null, CodeLoc.CL0066));
                    // The element is dereferenced before the null check on the next line, so a
                    // missing element throws here and is reported by the catch.
                    final Rectangle fullScreenSize = new Rectangle(getSt().getElement().getLocation().x, getSt().getElement().getLocation().y, getSt().getElement().getWidth(),
                            getSt().getElement().getHeight());
                    if (getSt().getElement() != null) {
                        // With a zero offset and a direction other than inside, the position flag
                        // makes the region helpers use r[1] instead of r[0]; OCR and custom zones
                        // always use r[0].
                        boolean position = ((x == 0) && (y == 0) && !direction.equalsIgnoreCase("inside")) ? true : false;
                        Rectangle[] r = calcPosition1(direction, x, y, width, height, position);
                        if ("TEXT".equalsIgnoreCase(textZoneName)) {
                            OcrHelper ocr = OcrHelper.getInstance();
                            getSt().setText(ocr.getText(getScreenInFullQuality(false).getImage(), r[0], ocrZoom, ocrProcessAll, textColor2 != null, ocrTrainingPath,
                                    textColor2, sensitivity, null, language));
                            getSt().setStatus(true);
                        } else if ("NATIVE".equalsIgnoreCase(textZoneName)) {
                            boolean isProportional = true;
                            if (getSt().getElement().getDumpNode() != null && getSt().isNativeElement()) {
                                List<WebElement> list = new ArrayList<WebElement>();
                                DumpWebElement.addElementTree(getSt().getElement().getDumpNode(), list);
                                getSt().setText(
                                        UiDumpTextExtractor.getRegionText(list, (position) ? r[1] : r[0], position, fullScreenSize, isProportional));
                                getSt().setStatus(true);
                            } else if (getSt().getSearchElement() != null && "inside".equalsIgnoreCase(direction)) {
                                getSt().setText(UiDumpTextExtractor.getLayoutText(getSt().getSearchElement()));
                                getSt().setStatus(true);
                            } else {
                                List<WebElement> list = new ArrayList<WebElement>();
                                // Some ADB devices deliver the element list directly; all other
                                // devices build it from a fresh UI dump.
                                if (handler instanceof AdbDevice && ((AdbDevice) handler).useElementList(0L)) {
                                    list = handler.getElementList(null, null);
                                } else {
                                    DumpWebElement.addElementTree(handler.getDump(CodeLoc.CL0127, new String[0]), list);
                                }

                                if (list != null) {
                                    getSt().setText(UiDumpTextExtractor.getRegionText(list, (position) ? r[1] : r[0], position, fullScreenSize, isProportional));
                                    getSt().setStatus(true);
                                }
                            }

                        } else if ("HYBRID".equalsIgnoreCase(textZoneName) || "WEB".equalsIgnoreCase(textZoneName)) {
                            // The web dump is built with a cast to Device, so a handler that is
                            // not a Device fails here and is reported by the catch.
                            WebDumpFetcher webDump = HybridWebElement.createWebDump((Device) handler, "");
                            getSt().setText(UiDumpTextExtractor.getTextInDump(webDump, (position) ? r[1] : r[0], position, fullScreenSize));
                            getSt().setStatus(true);
                        } else {
                            getSt().setText(zoneController.getZoneText(textZoneName, r[0]));
                            getSt().setStatus(true);
                        }
                    } else {
                        buildElementNotIdentifiedErrorMessage(elementNameFinal);
                        getSt().setText("");
                        getSt().setStatus(false);
                    }
                } catch (Exception e) {
                    getSt().setErrorMessage("Failed to get zone: " + zoneName + " text");
                    getSt().setException(e);
                }
            }
            return buildResponse(5);
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get zone: " + zoneName + " text", 5);
        }
    }
}
