package com.torlelin.device;
import com.torlelin.device.android.AdbPortForwarder;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.Property2;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.OperationResult;
import com.torlelin.image.OperationType;
import com.torlelin.image.agent.AbstractInputEventHandler;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.injector.UiAutomatorScreenInjector;
import com.torlelin.image.agent.android.adb.screen.injector.InstrumentationBridge;
import com.torlelin.dumpsupport.UnusedCodeLocation;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.monitor.MonitorMetric;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.ThreadUtils;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.openqa.selenium.WebElement;

public abstract class AbstractAndroidDevice extends AbstractDevice implements AdbDevice {

    public static final String ADB_PREFIX = "adb:";
    private static final String CPU = "cpu";
    private static final String MEMORY = "memory";
    private static final String BATTERY = "battery";
    private ChromeWebElement chromeTabTracker;
    protected UiAutomatorScreenInjector injector;
    protected InstrumentationBridge agent;
    private PortForwarder forwarder = null;
    protected double androidVersion = 0;
    private boolean closed2 = false;
    protected String currentActivity = null;

    @Override
    public PortForwarder getAdbDevice() {
        if (forwarder == null) {
            if (getDeviceInfo().isRemote()) {
                forwarder = new DeviceTunnelForwarder(getHostDevice(), getDeviceInfo().getSerialNumber(), getDeviceInfo().getUniqueId(), getDeviceInfo().isAgentSecured());
            } else {
                forwarder = new AdbPortForwarder(getHostDevice());
            }
        }
        forwarder.setDevice(getHostDevice());
        return forwarder;
    }

    @Override
    public String waitForText(String selector, int occurrences, String text, long timeout) {
        if (selector == null || selector.isEmpty()) {
            selector = "class=" + getWebViewClass();
        }
        if (!isSoundEnabled()) {
            try {
                findWebElement(null, selector, occurrences, timeout, null, false, null);
                ensureReady(true, null);
            } catch (Exception e) {
                _log.warn("No webview was identified");
                return null;
            }
        }
        String s = waitForText(rootElement, occurrences, text, timeout);
        if (s == null) {
            // waitForText must return string!!!
            throw new InternalException(null, "The operation was timed-out", InternalException.OPERATION_FAILURE);
        }
        return s;
    }

    @Override
    public WebElement findElement(String text, int occurrences, String startSelector) {
        return findElementInDump(text, occurrences, startSelector, (UiNode) null);
    }

    @Override
    public WebElement findElementInDump(String text, int index, String startSelector, UiNode root) {
        if (isSoundEnabled()) {
            return chromeTabTracker = new ChromeWebElement(this, root);
        }
        if (text != null && text.matches("-?\\d+")) {
            index = Integer.parseInt(text);
            text = null;
        }
        if (text == null || text.isEmpty()) {
            text = extractWebviewSuffix(startSelector);
            if (text == null) {
                text = "class=" + getWebViewClass();
            }
        }
        findWebElement(null, text, index, 10000L, null, false, null);
        ensureReady(true, null);
        return rootElement;
    }

    @Override
    public String setProperty2(String propertyType, String propertyValue) {
        return setProperty2(propertyType, propertyValue, (UiNode) null);
    }

    public String setProperty2(String propertyType, String propertyValue, UiNode node) {
        if ("slide".equalsIgnoreCase(propertyType)) {
            return getDeviceProperty2(node, "method:setProgress,i:" + propertyValue);
        } else if ("date".equalsIgnoreCase(propertyType)) {
            int year = -1;
            int dayOfMonth = -1;
            int monthOfYear = -1;
            try {
                String[] strings = propertyValue.split("\\.");
                dayOfMonth = Integer.parseInt(strings[0]);
                monthOfYear = Integer.parseInt(strings[1]) - 1;
                year = Integer.parseInt(strings[2]);
            } catch (Exception e) {
                throw new RuntimeException("Failed to parse");
            }
            getDeviceProperty2(node, "method:updateDate,i:" + year + ",i:" + monthOfYear + ",i:" + dayOfMonth);
            // java.util.Date counts years from 1900
            Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
            getDeviceProperty2(node, "method:setDate,l:" + date.getTime());
            return "";
        } else if ("time".equalsIgnoreCase(propertyType)) {
            int hourOfDay = -1;
            int minuteOfHour = -1;
            try {
                String[] strings = propertyValue.split("\\.");
                hourOfDay = Integer.parseInt(strings[0]);
                minuteOfHour = Integer.parseInt(strings[1]);
            } catch (Exception e) {
                throw new RuntimeException("Failed to parse");
            }
            getDeviceProperty2(node, "method:setCurrentHour,integer:" + hourOfDay);
            getDeviceProperty2(node, "method:setCurrentMinute,integer:" + minuteOfHour);
            return "";
        } else if ("value".equalsIgnoreCase(propertyType)) {
            int value = -1;
            try {
                value = Integer.parseInt(propertyValue);
            } catch (Exception e) {
                throw new RuntimeException("Failed to parse");
            }
            getDeviceProperty2(node, "method:setValue,i:" + value);
            return "";
        } else if ("checked".equalsIgnoreCase(propertyType) || "on".equalsIgnoreCase(propertyType)) {
            getDeviceProperty2(node, "method:setChecked,b:" + propertyValue);
            return "";
        } else if ("text".equalsIgnoreCase(propertyType)) {
            throw new RuntimeException("'Text' property type is not supported for this device");
        } else {
            throw new RuntimeException("Property type: " + propertyType + " is not supported");
        }
    }

    @Override
    public void setRedToBlue(boolean isRedToBlue) {
        getInjectorOrInit(true).setMirrored(isRedToBlue);
    }

    @Override
    public com.torlelin.recorder.a.ElementLocator getElementAt(Point location) {
        long start = System.currentTimeMillis();
        try {
            UiNode hierarchy = dumpHierarchy(UnusedCodeLocation.getInstance());
            assignDumpOrder(hierarchy, 0);
            return com.torlelin.recorder.a.ElementLocator.fromPoint(hierarchy, location);
        } catch (Exception e) {
            _log.error("dump exception", e);
            return null;
        } finally {
            _log.debug("Get location: " + (System.currentTimeMillis() - start));
        }
    }

    @Override
    public boolean isAvailable2() {
        return true;
    }

    @Override
    public boolean isAgentBased() {
        return true;
    }

    @Override
    public double getVersion() {
        return androidVersion > 0 ? androidVersion : getScreenScale();
    }

    @Override
    public void startSeleniumApp() {
        runAdbCommand("am", "start -a android.intent.action.MAIN -n org.openqa.selenium.android.app/.MainActivity");
    }

    @Override
    public String getPlatformName() {
        return ADB_PREFIX;
    }

    @Override
    public String getLog() {
        return runAdbWithTimeout(0L, "logcat", "-d", "-v", "time");
    }

    @Override
    public void clearDeviceLog() {
        try {
            runAdbArgs("logcat", "-c");
        } catch (IOException e) {
            throw new InternalException(e, "Unable to clear log", InternalException.INTERNAL_ERROR);
        }
    }

    @Override
    public boolean supportsRecording() {
        return false;
    }

    @Override
    public String getEditTextSelector() {
        return "class=android.widget.EditText";
    }

    @Override
    public boolean isLocked() {
        return getState() == DeviceStatus.Ready || getState() == DeviceStatus.Open;
    }

    @Override
    public String getCounterValue(String counterName) {
        if (counterName == null) {
            return "-1";
        }

        boolean cpuSelected = counterName.toLowerCase().startsWith(CPU.toLowerCase());
        boolean memorySelected = counterName.toLowerCase().startsWith(MEMORY.toLowerCase());

        // cpu and memory
        if (cpuSelected || memorySelected) {
            String packageName = "total";
            Double value = 0.0d;
            String[] monitorSplit = counterName.split(":", 2);
            if (monitorSplit.length > 1) {
                String counterType = monitorSplit[0].toLowerCase();
                packageName = monitorSplit[1];
            }
            DeviceMonitor monitor = DeviceMonitorManager.getInstance().getMonitor(deviceInfo.getSerialNumber());
            if (monitor != null) {
                Map<MonitorMetric, Double> packageMeasurements = monitor.getLatestSample().getPackageMeasurements(packageName);
                if (packageMeasurements != null) {
                    value = packageMeasurements.get(cpuSelected ? MonitorMetric.CPU : MonitorMetric.MEMORY);
                }
                if (value == null) {
                    value = 0.0;
                }
            }
            return value.toString();
        }
        if (BATTERY.equalsIgnoreCase(counterName)) {
            return runAdbCommand("dumpsys battery", "");
        }
        if (counterName != null && counterName.startsWith("cmd:")) {
            return runAdbCommand(counterName.substring("cmd:".length()).split("::")[0], "");
        }

        throw new RuntimeException("Supports only the following counter format: (cpu|memory|battery)[:<packageName>]");
    }

    @Override
    public String formatCounter(String counterName, String counterValue) {
        if (counterName != null && counterName.toLowerCase().startsWith(CPU.toLowerCase())) {
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(2);
            return formatter.format(Double.parseDouble(counterValue));
        }
        if (counterName != null && counterName.toLowerCase().startsWith(MEMORY.toLowerCase())) {
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(3);
            return formatter.format(Double.parseDouble(counterValue));
        }
        if (BATTERY.equalsIgnoreCase(counterName)) {
            Matcher m = Pattern.compile("level:\\s+(\\d+)").matcher(counterValue);
            String level = "-1";
            if (m.find()) {
                level = m.group(1);
            }
            m = Pattern.compile("scale:\\s+(\\d+)").matcher(counterValue);
            String scale = "100";
            if (m.find()) {
                scale = m.group(1);
            }

            return level;
        }
        return "";
    }

    @Override
    public AbstractInputEventHandler getImageAgent() {
        return injector;
    }

    @Override
    public String getDeviceName2() {
        return DeviceIconResolver.getIconPath(getDeviceType(), getDeviceInfo().isRemote(), getDeviceCategory(), isVisible2());
    }

    @Override
    public int getPort3() {
        char digit = ' ';
        try {
            String str = runAdbArgs("shell", "dumpsys", "SurfaceFlinger");
            if (str.length() > "orientation".length() + 2) {
                digit = str.charAt(str.indexOf("orientation") + "orientation".length() + 1);
            }
        } catch (IOException ioe) {
        }
        if (digit == '0') {
            return 0;
        } else if (digit == '1') {
            return 1;
        } else if (digit == '2') {
            return 2;
        } else if (digit == '3') {
            return 3;
        }
        return -1;
    }

    private boolean isKeyboardOpen() {
        try {
            if (androidVersion < 4.4) {
                String str = runAdbArgs("shell", "dumpsys", "SurfaceFlinger");
                if (str.indexOf("InputMethod") >= 0) {
                    return true;
                }

            } else {
                String str = runAdbArgs("shell", "dumpsys", "input_method", "|", "grep", "mInputShown");
                if (str.indexOf("mInputShown=true") < 0) {
                    return false;
                }
                return true;
            }
        } catch (IOException ioe) {
        }
        return false;
    }

    @Override
    public void closeKeyboard() {
        ThreadUtils.sleep(700L);
        if (isKeyboardOpen()) {
            performAction("{ESC}", null, -1, false, 0, 0);
            ThreadUtils.sleep(100L);
        }
    }

    @Override
    public boolean hasApp(String fileName) {
        try {
            String output = getLog();
            org.apache.commons.io.FileUtils.write(new File(fileName), output);
            return true;
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public OperationResult performOperation(UiNode element, OperationType op, String... args) {
        switch (op) {
            case SWIPE_TEXT:
                if (element.hasChildren()) {
                    try {
                        return getInjectorOrInit(true).getCursor().swipeText(element, args);
                    } catch (Exception e) {
                        _log.error("Exception caught", e);
                        return new OperationResult(e.getMessage(), true);
                    }
                } else {
                    throw new InternalException(null, "Unsupported operation in instrumented mode" + op, InternalException.USER_INPUT_ERROR);
                }
            case SEND_TEXT:
                if (element.hasChildren()) {
                    try {
                        return getInjectorOrInit(true).getCursor().sendText(element, args);
                    } catch (Exception e) {
                        _log.error("Exception caught", e);
                        return new OperationResult(e.getMessage(), true);
                    }
                } else {
                    if (isInstrumentationMode()) {
                        return agent.sendTest(element.getPropertyValue("class"),
                                element.getVisibleBounds().x, element.getVisibleBounds().y,
                                element.getVisibleBounds().width, element.getVisibleBounds().height,
                                args[0]);
                    } else {
                        StringBuffer sb = new StringBuffer();
                        sb.append("operation:");
                        sb.append("SEND_TEXT,");
                        sb.append(EncryptUtils.toHex3(element.getPropertyValue("class")));
                        sb.append(",");
                        sb.append(element.getVisibleBounds().x);
                        sb.append(",");
                        sb.append(element.getVisibleBounds().y);
                        sb.append(",");
                        sb.append(element.getVisibleBounds().width);
                        sb.append(",");
                        sb.append(element.getVisibleBounds().height);
                        sb.append(",");
                        sb.append(EncryptUtils.toHex3(org.apache.commons.lang3.StringEscapeUtils.escapeJava(args[0])));
                        findWebElement("class", "android.view.View", 0, 1000L, null, false, null);
                        String response = execute(sb.toString(), null);
                        return new OperationResult(response, response.startsWith("ERROR:"));
                    }


                }
            case GET_PROPERTY:
                for (Property2 property : element.getProperties(NameFilter.of(args[0], "x", "y", "width", "height", "class"))) {
                    String property1 = property.getType();
                    if (property1.equalsIgnoreCase(args[0])) {
                        return new OperationResult(element.getPropertyValue(property1), false);
                    }
                }
                if ("locationSize".equals(args[0])) {
                    return new OperationResult(element.getPropertyValue("x") + "," +
                            element.getPropertyValue("y") + "," +
                            element.getPropertyValue("width") + "," +
                            element.getPropertyValue("height"), false);
                }
                if (isInstrumentationMode()) {
                    return agent.getProperty(element.getPropertyValue("class"),
                            element.getVisibleBounds().x, element.getVisibleBounds().y,
                            element.getVisibleBounds().width, element.getVisibleBounds().height, args[0]);

                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append("operation:");
                    sb.append("GET_PROPERTY,");
                    sb.append(EncryptUtils.toHex3(element.getPropertyValue("class")));
                    sb.append(",");
                    sb.append(element.getVisibleBounds().x);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().y);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().width);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().height);
                    sb.append(",");
                    sb.append(EncryptUtils.toHex3(org.apache.commons.lang3.StringEscapeUtils.escapeJava(args[0])));
                    try {
                        findWebElement("class", "VIEW", 0, 1000L, null, false, null);
                    } catch (Exception e) {
                        return new OperationResult("Could not find the property", true);
                    }
                    String response = execute(sb.toString(), null);
                    boolean isError = false;
                    if (response == null) {
                        isError = true;
                        response = "Could not find the property";
                    }
                    return new OperationResult(response, isError);
                }
            case TABLE_GET_ROWS:
                if (isInstrumentationMode()) {
                    OperationResult result = agent.getProperty(element.getPropertyValue("class"),
                            element.getVisibleBounds().x, element.getVisibleBounds().y,
                            element.getVisibleBounds().width, element.getVisibleBounds().height, "list.size:" + args[0]);

                    if (result.getResult() != null && result.getResult().startsWith("count:")) {
                        result.setResult(result.getResult().substring("count:".length()));
                        return new OperationResult(result.getResult(), false);
                    } else {
                        try {
                            Integer.parseInt(result.getResult());
                            return new OperationResult(result.getResult(), false);
                        } catch (Exception e) {
                            return new OperationResult(result.getResult(), true);
                        }
                    }

                } else {

                    StringBuffer sb = new StringBuffer();
                    sb.append("operation:");
                    sb.append("GET_PROPERTY,");
                    sb.append(EncryptUtils.toHex3(element.getPropertyValue("class")));
                    sb.append(",");
                    sb.append(element.getVisibleBounds().x);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().y);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().width);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().height);
                    sb.append(",");
                    sb.append(EncryptUtils.toHex3(org.apache.commons.lang3.StringEscapeUtils.escapeJava("list.size:" + args[0])));

                    findWebElement("class", "VIEW", 0, 1000L, null, false, null);
                    String response = execute(sb.toString(), null);
                    if (response == null) {
                        response = "Done.";
                    }
                    if (response.startsWith("count:")) {
                        response = response.substring("count:".length());
                    }
                    return new OperationResult(response, response.startsWith("ERROR:"));
                }
            case TABLE_SCROLL_TO_ROW:
                if (isInstrumentationMode()) {
                    OperationResult result = agent.getProperty(element.getPropertyValue("class"),
                            element.getVisibleBounds().x, element.getVisibleBounds().y,
                            element.getVisibleBounds().width, element.getVisibleBounds().height, "list.scroll:" + args[0]);

                    return result;
                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append("operation:");
                    sb.append("GET_PROPERTY,");
                    sb.append(EncryptUtils.toHex3(element.getPropertyValue("class")));
                    sb.append(",");
                    sb.append(element.getVisibleBounds().x);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().y);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().width);
                    sb.append(",");
                    sb.append(element.getVisibleBounds().height);
                    sb.append(",");
                    sb.append(EncryptUtils.toHex3(org.apache.commons.lang3.StringEscapeUtils.escapeJava("list.scroll:" + args[0])));

                    findWebElement("class", "VIEW", 0, 1000L, null, false, null);
                    String response = execute(sb.toString(), null);
                    if (response == null) {
                        response = "error:command failed";
                    }
                    return new OperationResult(response, response.toLowerCase().startsWith("error:"));
                }
            case SET_PICKER:
            case SET_PROPERTY:
                if (element.hasChildren()) {
                    String w3cName = element.getPropertyValue("class");
                    if (w3cName == null) {
                        throw new InternalException(null, "No class property was found", InternalException.INTERNAL_ERROR);
                    }

                    if (w3cName.equals("android.widget.Switch") || w3cName.equals("android.widget.CheckBox")) {
                        String text = element.getPropertyValue("text");
                        boolean isOn;
                        if (text != null && !text.isEmpty()) {
                            isOn = "on".equalsIgnoreCase(text);
                        } else {
                            isOn = "true".equalsIgnoreCase(element.getPropertyValue("checked"));
                        }
                        if (args[0].equalsIgnoreCase("on")) {

                            if (isOn != Boolean.parseBoolean(args[1])) {
                                Rectangle bounds = element.getVisibleBounds();
                                int[] xy = {
                                        bounds.x + bounds.width / 2, bounds.y + bounds.height / 2
                                };
                                tapRepeat(null, -1, xy[0], xy[1], 1, false, 100);
                            }
                            return new OperationResult("", false);
                        } else {
                            throw new InternalException(null, "Class switch support on property",
                                    InternalException.USER_INPUT_ERROR);
                        }
                    } else {
                        if ("text".equalsIgnoreCase(args[0])) {
                            try {
                                return getInjectorOrInit(true).getCursor().swipeText(element, new String[]{args[1]});
                            } catch (Exception e) {
                                throw new InternalException(e, "Failed to swipe to " + args[0] + "=" + args[1], InternalException.OPERATION_FAILURE);
                            }
                        } else {
                            throw new InternalException(null,
                                    "Class " + w3cName + " is not supported for ElementSetProperty",
                                    InternalException.USER_INPUT_ERROR);
                        }

                    }
                } else {
                    try {
                        String res = setProperty2(args[0], args[1], element);
                        return new OperationResult(res, false);
                    } catch (Exception e) {
                        return new OperationResult(e.getMessage(), true);
                    }
                }
        }
        throw new InternalException(null, "Unsupported operation " + op, InternalException.USER_INPUT_ERROR);
    }
}
