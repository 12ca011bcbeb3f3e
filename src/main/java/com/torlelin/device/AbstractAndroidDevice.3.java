package com.torlelin.device;

import com.codeslap.sms.client.AdbSms;
import com.codeslap.sms.common.bean.Conversation;
import com.codeslap.sms.common.bean.GetAllMessagesResponse;
import com.codeslap.sms.common.bean.SmsMessage;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.device.adb.chrome.SocketChannelFactory;
import com.torlelin.device.adb.chrome.SocketChannelFactoryImpl;
import com.torlelin.device.android.AdbExecutor;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.BrowserDriver;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.chrome.ChromeClient;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.injector.UiAutomatorScreenInjector;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.torlelin.imagestudio.app.EventData;
import com.torlelin.imagestudio.app.ListenerRegistry;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import org.openqa.selenium.WebDriver;

public abstract class AbstractAndroidDevice extends AbstractDevice implements AdbDevice {

    private static final String FIRST_RUN_ACTIVITY = "org.chromium.chrome.browser.firstrun.FirstRunActivity";
    private static String LINE_SEPARATOR = com.torlelin.utils.OperatingSystemUtil.isOsx() ? "\r\n" : System.getProperty("line.separator");

    private static final String SELENDROID_SERVER_PACK = "org.openqa.selenium.android.app"; //NON-NLS
    private static String NEW_LINE = "\n";
    private static String ADB_SMS_APK = "adb-sms-android-app.apk";
    private static String ADB_SMS_PACKAGE = "com.codeslap.adb.sms";
    private static String ADB_SMS_ACTIVITY = ADB_SMS_PACKAGE + "/com.codeslap.sms.core.AdbSmsActivity";

    protected UiAutomatorScreenInjector injector;
    private AdbSms smsClient = null;
    private ChromeWebElement chromeTabTracker;

    protected ChromeClient capturer = null;

    protected long lastInstallTime = 0;
    private BufferedImage screenImage = null;
    protected String packageName = null;
    protected String currentActivity = null;
    private AdbExecutor adapter;
    protected BrowserDriver chromeDriver;

    private void initUiAutomator() {
        try {
            getChromeTabTracker().start("\t 3.5 UI Automator Initialization");

            try {
                if (injector != null) {
                    injector.close();
                    removeAdbForwards();
                }
                getChromeTabTracker().start("\t \t3.5.3 Create Injector");

                _log.debug("Create UiAutomator");  // NON-NLS

                int quality = RecordingProperty.QUALITY_OTHER.readAsIntProperty(this);
                int imageRate = RecordingProperty.IMAGE_RATE_OTHER.readAsIntProperty(this);
                int windowSize = RecordingProperty.WINDOW_SIZE.readAsIntProperty(this);
                int screenRate = RecordingProperty.SCREEN_RATE.readAsIntProperty(this);
                RecordingSettings defaultRecordingSettings = new RecordingSettings(quality,imageRate,windowSize,screenRate, getDeviceProperty("image.angle") != null ? Integer.parseInt(getDeviceProperty("image.angle")) : 0);

                HashMap<String, String> config = new HashMap<String, String>();
                config.put("emulator", Boolean.toString(isEmulator()));
                config.put("click.useUiAutomatorClick", getDeviceProperty("click.useUiAutomatorClick"));
                config.put("click.value", getDeviceProperty("click.value"));

                _log.debug("init uiautomator injector");  // NON-NLS

                injector.initialize(defaultRecordingSettings, config, getScreenInjector(), getInputController(), getAdbDevice(), getBooleanProperty(ProjectProperty.UIAUTOMATOR_AGENT_SUPPORT),getHostDevice(),getAdbShell(), !isChromeReady());

                getChromeTabTracker().complete("\t \t3.5.3 Create Injector", "Success");
            } catch (IOException e) {
                getChromeTabTracker().fail("\t \t3.5.3 Create Injector","Failure",e);

                _log.error("Cannot create android UiAutomatorInjector", e);
                throw new RuntimeException(e.getMessage());
            }
            getChromeTabTracker().complete("\t 3.5 UI Automator Initialization", "Success");

        } catch (Exception e) {
             _log.error("Failed to init automator", e);
            injector.close();
            injector = null;
            getChromeTabTracker().fail("\t 3.5 UI Automator Initialization", "Failure", e);
            throw new RuntimeException(e);
        }
    }

    public void addRemoteAgent() {

        String remoteDeviceHostMachine = getDeviceInfo().getAddress();

        try {
            getChromeTabTracker().start(" 3.2 Add Remote Agent");
            AgentRegistry.getInstance().refreshAgent(remoteDeviceHostMachine, getDeviceInfo().isAgentSecured());
            getChromeTabTracker().complete(" 3.2 Add Remote Agent", "Success");
        } catch (Exception e) {
            getChromeTabTracker().fail(" 3.2 Add Remote Agent", "Failure", e);

            _log.error("Cannot add remote agent", e);
            throw new InternalException(e,
                    "Cannot add remote device host machine: " + remoteDeviceHostMachine,
                    InternalException.OPERATION_FAILURE);
        }

        try {
            getChromeTabTracker().start(" 3.3 Find Bridge");
            DeviceBridge deviceBridge = DeviceBridgeManager.getInstance().getBridge(remoteDeviceHostMachine);
            List<AndroidDevice> devices = (List) Arrays.asList(deviceBridge.getDevices());
            getChromeTabTracker().complete(" 3.3 Find Bridge", "Success");

            for (AndroidDevice androidDevice : devices) {
                if (androidDevice.getDeviceSerialNumber().equals(getDeviceInfo().getSerialNumber())) {
                    this.device = androidDevice;
                    break;
                }
            }
            getChromeTabTracker().complete("Device Host Machine Connectivity", "Success");

        } catch (Exception e) {
            getChromeTabTracker().fail(" 3.3 Find Bridge", "Failure", e);
            // DeviceHostMachine connection failure
            if (e.getMessage() != null && e.getMessage().contains("Failed to initiate the connection to cloud server"))
                getChromeTabTracker().fail("Device Host Machine Connectivity", "Failure", e);
            throw new InternalException(e, "Failed to initiate Remote device connection", InternalException.OPERATION_FAILURE);

        }
    }

    private void findLocalDevice() {
        try {
            getChromeTabTracker().start(" 3.1 Local Device");
            this.device = DeviceBridgeManager.getInstance().getLocalDevices().get(deviceInfo.getSerialNumber());
            getChromeTabTracker().complete(" 3.1 Local Device", "Success");
        } catch (Exception e) {
            _log.error("Cannot update available devices", e); // NON-NLS
            getChromeTabTracker().fail(" 3.1 Local Device", "Failure", e);
            throw new InternalException(e, "Failed to update local devices", InternalException.DEVICE_INTERACTION);
        }
    }

    @Override
    public double getScreenScale() {
        double version = AndroidDeviceUtils.getDeviceOsVersion(getHostDevice());
        running = true;
        onStarted();
        return version;
    }

    @Override
    public void setRunMode(ScreenRunMode mode) {
        try {
            if (getInjectorOrInit(false) != null) {
                if (isEmulator() && (mode == ScreenRunMode.RUN || mode == ScreenRunMode.RATE_3000 || mode == ScreenRunMode.RATE_500))
                    getInjectorOrInit(false).getCursor().setRunMode(ScreenRunMode.PAUSE);
                else
                    getInjectorOrInit(false).getCursor().setRunMode(mode);
            }
        } catch (Exception e) {
            _log.warn("Failed to set run mode", e);
        }
    }

    public AndroidDevice getHostDevice() {
        return (AndroidDevice) device;
    }

    @Override
    public void setDevice2(Object o) {
        if (o != null && deviceInfo.getSerialNumber() != null && !((AndroidDevice) o).getSerialNumber().equalsIgnoreCase(deviceInfo.getSerialNumber())) {
            String error = "Can not set device control " + ((AndroidDevice) o).getSerialNumber() + " to device " + getHostDevice().getSerialNumber();
            _log.error(error);
            throw new InternalException(null, error,
                    InternalException.DEVICE_INTERACTION);
        }
        this.device = o;
    }

    public String runShellCommand(String command, int timeout) {
        return runShell(command, timeout);
    }

    public String getCurrentActivity() {
        String output = runShellCommand("dumpsys activity activities", 20000); // NON-NLS
        Pattern pattern = Pattern.compile("(?m)realActivity=(.*\\/.*)$"); // NON-NLS
        int start = 0;
        Matcher matcher = pattern.matcher(output);
        if (matcher.find(start)) {
            return matcher.group(1);
        }
        return null;
    }

    @Override
    public boolean accept(String driverName) {
        return driverName != null && driverName.toLowerCase().startsWith("adb:"); // NON-NLS
    }

    @Override
    public void performAction(String cmd, String params, int timeout, boolean sync) {
        performAction(cmd, params, timeout, sync, -1, 0);
    }

    @Override
    public Dimension getScreenSize2() {
        if (getInjectorOrInit(false) != null)
            return getInjectorOrInit(false).getPhysicalScreenSize();
        return null;
    }

    @Override
    public DeviceKind getOriginator() {
        return DeviceKind.ANDROID;
    }

    @Override
    public void touchDown(int x, int y) {
        setCursorPosition(new Point(x, y));
        this.getInjectorOrInit(true).getCursor().touchDown(x, y);
    }

    @Override
    public void touchUp(int x, int y) {

        if (!hasLastTouchDown()) {
            _log.warn("TouchDown should be performed before touchUp");
            return;
        }

        this.getInjectorOrInit(true).getCursor().touchUp(x, y);
    }

    @Override
    public void touchUp() {
        if (!hasLastTouchDown()) {
            _log.warn("TouchDown should be performed before touchUp");
            return;
        }

        Point lastTouchDown = getCursorPosition();
        touchUp((int) lastTouchDown.getX(), (int) lastTouchDown.getY());
        setCursorPosition((Point) null);
    }

    @Override
    public void touchMove(int x, int y) {
        if (!hasLastTouchDown()) {
            _log.warn("TouchDown should be performed before touchUp");
            return;
        }

        this.getInjectorOrInit(true).getCursor().touchMove(x, y);
        setCursorPosition(new Point(x, y));
    }

    public boolean isPackageInstalled(String appPkg, boolean withInstrumentation) {
        String pmListPackages = runShellCommand("pm list packages | grep " + shellQuote(appPkg), 10000);
        if (pmListPackages != null) {
            pmListPackages = pmListPackages.replace(LINE_SEPARATOR, NEW_LINE);
            if (!pmListPackages.contains(appPkg + NEW_LINE)) {
                return false;
            } else {
                if (withInstrumentation) {
                    return pmListPackages.contains(InstrumentationUtils.getTestPackageName(appPkg) + NEW_LINE);
                }
                return true;
            }
        }
        return false;
    }

    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public AppLaunchInfo launchAppWithTimeout(String app, boolean reinstall, long launchTimeout) {
        if (isNotReady()) {
            throw new RuntimeException("Device is not ready");
        }
        return launchAppInternal(app, reinstall, false, false, launchTimeout, null);
    }

    private boolean isNotReady() {
        return getState() != DeviceStatus.Open && getState() != DeviceStatus.Ready;
    }

    @Override
    public AppLaunchInfo launchApp(String appName, boolean reInstallApp) {
        return launchAppWithTimeout(appName, reInstallApp, -1);
    }

    protected AppLaunchInfo newAppSession(String packageName, String version) {
        if (ApplicationManager.getInstance().getApplicationCount() == 0) {
            ApplicationManager.getInstance().findImportedApplication();
        }
        AppItem item = ApplicationManager.getInstance().findApplication(packageName);
        if (version == null && item != null) {
            version = item.getVersionName();
        }
        final AppLaunchInfo appSessionData = new AppLaunchInfo();
        appSessionData.setPackageName(packageName + '/' + currentActivity);
        appSessionData.setVersion(version);
        return appSessionData;
    }

    protected void installAppWithInstrumentation(boolean reinstall, String appPath, String instrumentationApp) {
        if (instrumentationApp != null) {
            _log.info("Installing instrumentation: " + instrumentationApp);
            String instrumentationError = installApk(instrumentationApp, reinstall);
            if (instrumentationError != null) {
                throw new InternalException(new Throwable(instrumentationError), "Failed to install the instrumented application ", InternalException.OPERATION_FAILURE);
            }
        }

        String result = installApk(appPath, reinstall);
        if (result != null) {
            throw new InternalException(new Throwable(result), "Failed to install application", InternalException.OPERATION_FAILURE);
        }
        lastInstallTime = System.currentTimeMillis();
    }

    private String uploadIfRemote(String appFile) {
        if (!deviceInfo.isRemote()) {
            return appFile;
        }
        File apkFile = new File(appFile);
        CloudAgentClient agentApi = AgentRegistry.getInstance().findAgent(deviceInfo.getAddress());
        final UploadFileLogic uploadLogic = new UploadFileLogic(apkFile, deviceInfo.getAddress().split(":")[0], agentApi.getRemotePort(), 60 * 10 * 1000, deviceInfo.isAgentSecured());
        String remoteUrl;
        try {
            remoteUrl = uploadLogic.upload();
        } catch (IOException e) {
            _log.error("Failed to upload file to agent", e);
            throw new RuntimeException(e);
        }
        return remoteUrl;
    }

    protected String installApk(String app, boolean reinstall) {
        try {
            String remoteUrl = uploadIfRemote(app);
            long timeout = getLongProperty(ProjectProperty.APP_INSTALL_TIMEOUT_MS);
            return AndroidDeviceUtils.installApk(getAdbShell(), remoteUrl, reinstall, timeout);
        } catch (Exception e) {
            _log.error("Exception caught when trying to install apk", e);
            return null;
        }
    }

    protected void println(String message) {
        _log.info(deviceInfo.toString() + ": " + message);
    }

    @Override
    public String getProperty(String name) {
        String ret = null;
        if ("status".equals(name)) {
            return getConnectionStatus();
        } else if ("orientation".equalsIgnoreCase(name)) {
            String result = null;
            try {
                // keeps the IOException handler valid for the adb call
                if (false) {
                    throw (IOException) null;
                }
                result = runAdbArgs("shell", "dumpsys", "SurfaceFlinger");
            } catch (IOException e) {
            }
            if (isLandscapeOrientation(result))
                return "Landscape";
            else
                return "Portrait";
        } else if (name.toLowerCase().startsWith("device.")) {
            return super.getProperty(name);
        } else if (name.toLowerCase().startsWith("app.version")) {
            return getAppVersion();
        }
        ret = getHostDevice().getProperty(name);
        _log.debug("Device: " + deviceInfo.getSerialNumber() + ": " + name + "=" + ret); //NON-NLS
        if (ret == null) {
            ret = super.getProperty(name);
        }
        return ret;
    }

    private boolean isLandscapeOrientation(String dump) {
        if (getVersion() >= 4.2) {
            return getScreenInjector().isLandscape();
        }
        char orientation = ' ';
        if (dump.length() > "orientation".length() + 2) {
            orientation = dump.charAt(dump.indexOf("orientation") + "orientation".length() + 1);
        }
        if (getScreenInjector().getWidth() > getScreenInjector().getHeight()) {
            return orientation != '0' && orientation != '2';
        } else {
            return orientation == '1' || orientation == '3';
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        try {
            forceStopApp(SELENDROID_SERVER_PACK);
        } catch (Exception e) {
        }
    }

    @Override
    public WebDriver webLaunch() {
        throw new UnsupportedOperationException("webLaunch");
    }

    @Override
    public String receiveSms(long timeoutMillis) {
        connectSmsServer();
        long startTime = System.currentTimeMillis();
        SmsMessage lastMessage = null;
        while (lastMessage == null && (System.currentTimeMillis() - startTime < timeoutMillis)) {
            lastMessage = getLastSmsMessage();
            if (lastMessage == null) com.torlelin.utils.ThreadUtils.sleep(100);
        }
        if (lastMessage == null) return null;
        try {
            byte[] t = lastMessage.getBody().getBytes(System.getProperty("file.encoding"));
            String finalString = new String(t, "UTF-8");
            lastMessage.setBody(finalString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "From:" + lastMessage.getAddress() + '\n' + lastMessage.getBody();
    }

    @Override
    public void clearAllSms() {
        connectSmsServer();
        smsClient.clearMessages("0");
    }

    private SmsMessage getLastSmsMessage() {
        SmsMessage result = null;
        result = smsClient.getLastSms();
        return result;
    }

    @Override
    public String[] listSms(long timeoutMillis) {
        connectSmsServer();
        long beginTime = System.currentTimeMillis();
        GetAllMessagesResponse response = smsClient.getAllMessages();
        while (response == null && (System.currentTimeMillis() - beginTime < timeoutMillis)) {
            response = smsClient.getAllMessages();
            if (response == null) com.torlelin.utils.ThreadUtils.sleep(100);
        }
        if (response == null) return new String[0];

        String[] result = toSmsStrings(response.getConversations());
        if (result == null)
            return new String[0];
        return result;
    }

    private String[] toSmsStrings(List<Conversation> conversations) {
        if (conversations == null)
            return null;
        String[] res;
        ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();

        for (Iterator iterator = conversations.iterator(); iterator.hasNext(); ) {
            Conversation conversation = (Conversation) iterator.next();
            for (SmsMessage m : conversation.getMessages()) {
                messages.add(m);
            }
        }
        res = new String[messages.size()];
        int i = 0;
        for (SmsMessage sms : messages) {
            if (sms.getType() == 1)
                res[i] = "From:" + sms.getAddress() + '\t' + sms.getBody();
            else
                res[i] = "To:" + sms.getAddress() + '\t' + sms.getBody();
            i++;
        }

        return res;
    }

    private void connectSmsServer() {
        if (smsClient != null && smsClient.ping())
            return;
        setUpSmsApp();

        InetSocketAddress address = null;
        try {
            address = getAdbDevice().forward(-1, 54546, "sms");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        println("SMS server is forwarded to " + address);
        SocketFactory factory;
        CloudAgentClient agentClient = AgentRegistry.getInstance().findAgent(deviceInfo.getAddress());
        if (agentClient != null && agentClient.isVersionBefore8_0()) {

            factory =
                    new AgentTargetedSocketFactory(address.getHostName(),
                            agentClient.getRemotePort(), deviceInfo.isAgentSecured());
        } else
            factory = SocketFactory.getDefault();
        smsClient = new AdbSms("http://" + address.getHostName() + ':' + address.getPort(), factory);
    }

    private SocketChannelFactory createSocketChannelFactory() {
        if (deviceInfo.isRemote()) {
            CloudAgentClient agentApi = AgentRegistry.getInstance().findAgent(deviceInfo.getAddress());
            if (agentApi.isVersionBefore8_0()) {
                return new PortForwardingSocketFactory(deviceInfo.getAddress().split(":")[0], agentApi.getRemotePort());
            }
        }
        return new SocketChannelFactoryImpl();
    }

    private boolean setUpSmsApp() {

        boolean installed = false;
        File smsApk = new File(new File(new File(StudioConfiguration.getApplicationBaseDir().getAbsolutePath(), "bin"), "adb"), ADB_SMS_APK);
        if (!smsApk.exists()) {
            throw new RuntimeException("File not found: " + smsApk.getAbsolutePath());
        }

        String shellOutput = runShellCommand("pm list packages", 10000); // NON-NLS
        if (shellOutput != null && shellOutput.contains(ADB_SMS_PACKAGE)) {
            killSmsApp();
        } else {
            installed = true;
            uninstallApp(ADB_SMS_PACKAGE, false);
            launchApp(smsApk.getAbsolutePath(), false);
        }
        try {
            runAdbCommand("am", "start -a android.intent.action.MAIN -n " + ADB_SMS_ACTIVITY); // NON-NLS
        } catch (Exception e) {
            println("Can't run sms activity");
            _log.error("Exception caught", e);
            com.torlelin.utils.ThreadUtils.sleep(4000);
        }
        return installed;

    }

    private void killSmsApp() {
        try {
            forceStopApp(ADB_SMS_PACKAGE);
        } catch (Exception e) {
        }
    }

    protected void setActivity(String activity) {
        if (activity != null && !activity.isEmpty()) {
            // Argument should contain package name
            if (activity.indexOf('/') > 0) {
                int index = activity.lastIndexOf('/');
                packageName = activity.substring(0, index);
                currentActivity = activity.substring(index + 1);
            } else {
                if (activity.lastIndexOf('.') <= 0) {
                    _log.error("Invalid activity name");
                    throw new InternalException(null,
                            "Invalid activity value", InternalException.OPERATION_FAILURE);
                }
                int index = activity.lastIndexOf('.');
                packageName = activity.substring(0, index);
                currentActivity = activity.substring(index);
            }
        }
    }

    private int getVersionCode(String packageName) {

        String result = runAdbShellArgs("dumpsys", "package", packageName); // NON-NLS
        if (result.indexOf("versionCode=2") >= 0) // NON-NLS
            return 2;
        else
            return 0;
    }


    protected void launchApplication(String pkg, String activity, boolean forceFlag) {
        _log.info("launching application "+ pkg);
        if (injector!=null && injector.getCursor()!=null)
            injector.getCursor().resetCursor();
        String packageName = resolvePackage(pkg);
        if (forceFlag) {
            println("kill package: " + packageName);
            forceStopApp(packageName);
            endInstrumentation();
        }
        String output = runAdbCommand("am", "start -a android.intent.action.MAIN -n " + packageName + "/" + activity); // NON-NLS
        boolean inValid = output != null && output.contains("Error type 3");
        if (inValid) {
            _log.error("launch " + packageName + "has failed : " + output);
            throw new InternalException(null,
                    "Launch failed, please verify that the application is installed on the device", InternalException.OPERATION_FAILURE);
        }
        sleepUnlessFastLaunch(3000);
        ListenerRegistry.notifyListeners(packageName, getAgentId(), EventData.LAUNCH, 2);
    }

}
