package com.torlelin.device;

import com.android.ddmlib.DdmPreferences;
import com.codeslap.sms.client.AdbSms;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.android.AdbExecutor;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.BrowserDriver;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.chrome.ChromeClient;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.injector.InstrumentationBridge;
import com.torlelin.image.agent.android.adb.screen.injector.OrientationHandler;
import com.torlelin.image.agent.android.adb.screen.injector.UiAutomatorScreenInjector;
import com.torlelin.imagestudio.DialogKey;
import com.torlelin.imagestudio.VersionUtils;
import com.torlelin.imagestudio.VideoManager;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.torlelin.imagestudio.devicelog.LogBuffer;
import com.torlelin.imagestudio.devicelog.LogcatHelper;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.NullProgressMonitor2;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ReporterFacade;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.TimeoutRunner;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public abstract class AbstractAndroidDevice extends AbstractDevice2 implements AdbDevice {
	public static final String simpleBrowserApkName = "com.torlelin.simplebrowser.WebViewActivity.2.apk";
	public static final String experiBankApkName = "com.torlelin.ExperiBank.LoginActivity.2.apk";
	public static final String ADB_PREFIX = "adb:";
	private static final String errorTypeLabel = "Error type 3";
	private static final String unlockPackage = "com.torlelin.unlock";
	private static final String UNLOCK_SUFFIX = ".Unlock";
	private static final String chromeBetaPackage = "com.chrome.beta";
	private static final String FIRST_RUN_ACTIVITY = "org.chromium.chrome.browser.firstrun.FirstRunActivity";
	private static String LINE_SEPARATOR = OperatingSystemUtil.isOsx() ? "\r\n" : System.getProperty("line.separator");
	private static String NEW_LINE = "\n";
	protected static String simpleBrowserPackage = "com.torlelin.simplebrowser";
	private static String simpleBrowserActivity = simpleBrowserPackage + "/.WebViewActivity";
	private static String simpleBrowserVersionPath = "/data/data/com.torlelin.simplebrowser/files/SimpleBrowser.version";
	private static String simpleBrowserVersionFile = "SimpleBrowser.version";
	protected static  String chromePackage = "com.android.chrome"; 
	protected static final int DEFAULT_TIMEOUT = 3000;
	private static String ADB_SMS_APK = "adb-sms-android-app.apk";
	private static String ADB_SMS_PACKAGE = "com.codeslap.adb.sms";
	private static String ADB_SMS_ACTIVITY = "com.codeslap.adb.sms/com.codeslap.sms.core.AdbSmsActivity";
	
	static {
		DdmPreferences.setTimeOut(30000);
	}
	
	public static String packageOf(String packAct) {
		if (packAct.contains("/")) {
			// Pattern.quote keeps the separator literal, so this returns everything before the
			// first slash. A value with no slash is returned unchanged.
			return packAct.split(Pattern.quote("/"))[0];
		}
		return packAct;
	}
	
	public static String activityClassName(String packAct) {
		if (packAct.contains("/")) {
			// The split is on dots, not on the slash. For "pkg.app/.Main" this returns "Main", and
			// for "pkg.app/Main" it returns "app/Main" because the last dot comes before the
			// slash.
			String[] actArry = packAct.split(Pattern.quote("."));
			return actArry[actArry.length-1]; //last element
		}
		return "";
	}
	
	private OrientationHandler imageInjector = new OrientationHandler();
	protected UiAutomatorScreenInjector injector;
	protected InstrumentationBridge agent;
	
	protected double androidVersion = 0;
	
	private boolean flickSwipeEnabled = false;
	private AdbSms smsClient = null;
	private boolean rebooting2 = false;
	
	private ChromeWebElement chromeTabTracker;
	protected ChromeClient capturer = null;
	
	private boolean deviceReady = false;
	
	@Override
	public String getWebViewClass(){
		return "WebViewType";
	}
	@Override
	public DeviceCategory getDeviceCategory() {
		if(getDeviceInfo() == null || getDeviceInfo().getCategory() == null)
			return DeviceCategory.UNKNOWN;
		return getDeviceInfo().getCategory();
	};
	
	private AdbExecutor adapter;
	
	
	protected long lastInstallTime = 0;
	protected boolean defaultEnabled = true;
	protected boolean forcedOff = false;
	
	private BufferedImage screenImage = null;
	protected String packageName = null;
	protected String activityName = null;
	private String host = "localhost";
	private boolean portForwarded = false;
	private PortForwarder forwarder = null;
	protected long pollInterval = 100L;
	private boolean initialized = false;
	private boolean configured = false;
	protected BrowserDriver chromeDriver;
	protected boolean browserStarted = false;
	private AtomicBoolean busy;
	
	
	protected AbstractAndroidDevice(AndroidDevice device) {
		setFeatureListener(DeviceFeature.LOCATION, new MockLocationSender(this));
		busy = new AtomicBoolean(false);
		initWithDevice(device);
		applyCoordinateMultipliers();
		
		registerVideoCore();
		VideoRecorder vrecorder = (VideoRecorder) VideoManager.getInstance().find(deviceInfo.getSerialNumber(), DialogKey.VideoCore);
		if (null != vrecorder ) vrecorder.setDevice(this);
	}
	
	protected AbstractAndroidDevice(CloudServerDeviceInfo info) {
		setFeatureListener(DeviceFeature.LOCATION, new MockLocationSender(this));
		busy = new AtomicBoolean(false);
		initFromCloudInfo(info);
		applyCoordinateMultipliers();
		registerVideoCore();
		VideoRecorder vrecorder = (VideoRecorder) VideoManager.getInstance().find(deviceInfo.getSerialNumber(), DialogKey.VideoCore);
		if (null != vrecorder ) vrecorder.setDevice(this);
	}
	
	protected AbstractAndroidDevice(DeviceInfo deviceInfo) {
		super(deviceInfo);
		setFeatureListener(DeviceFeature.LOCATION, new MockLocationSender(this));
		busy = new AtomicBoolean(false);
	}
	
	
	private double scaleX;
	private double scaleY;
	
	private static String expandTouchScript(String script)
    {
        // Only lines shaped exactly "prefix::command" are translated. A line with no "::" or with
        // more than one is dropped without a message.
        String[] lines = script.split("\n");
        StringBuffer expScript = new StringBuffer();
        for(String line : lines)
        {
            String[] touchLine = line.split("::");
            if(touchLine.length == 2){
            	expScript.append(TouchUtils.toShellCommand(touchLine[1]));
            }
        }
        return expScript.toString();
    }
		
	/**
	 * Split a string to parts matching spaces that are not in quotes.
	 */
	public static String[] split (String string) {
        // The lookahead matches a whitespace character only if an even number of double quotes
        // follow it up to the end, so spaces inside a quoted span are kept. Example: a "b c" d
        // splits into a, "b c" and d. An unbalanced quote changes the parity, and then spaces are
        // split or kept the wrong way round.
        return string.split ("\\s(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
    }
	
	private static File adbDirectory() {
		return new File(new File(StudioConfiguration.getApplicationBaseDir().getAbsolutePath(), "bin"), "adb");

	}
	
	private static File importDemoApp(String demoApk) {
		File src = new File(adbDirectory(), demoApk);
		File target = new File(DeviceUtils.getApkDirectory(), demoApk);
		if (!target.exists() || VersionUtils.needsUpdate()) { 
			if (!src.exists()) {
				throw new RuntimeException("File not found: " + src.getAbsolutePath());
			}
			try {
				ApplicationManager.getInstance().importApplication(src, NullProgressMonitor2.getInstance());
			} catch (Exception e) {
				_log.warn("Could not import demo app " + src, e);
			}
		} else {
			_log.debug("Demo applications has the same version as the current installation.");
		}
		return target;
	}
	
	public static void importSampleApps() {
		try {
			importDemoApp(simpleBrowserApkName);
			importDemoApp(experiBankApkName);
		} catch (Exception e) {
			_log.error("Error importing Sample Application", e);
		}
	}
	
	@Override
	public LogBuffer getLogger() {
		if ((logger != null) && logger.isRunning()) return logger;
		logger = LogcatHelper.createLogger(1000, this, null);
		return logger;
	}
	
	private void applyCoordinateMultipliers() {
		scaleX = 1.0d;
		scaleY = 1.0d;
		String sx = getDeviceProperty("element.coord.multiplier.x");
		String sy = getDeviceProperty("element.coord.multiplier.y");
		if (null != sx && null != sy) {
			try {
				// Both values must parse or neither is used. A failure on y after x has parsed
				// would leave x changed, so the catch resets both.
				scaleX = Double.parseDouble(sx); 
				scaleY = Double.parseDouble(sy); 
				// A zero multiplier would collapse every coordinate to zero, so it is reset to the
				// identity factor of 1.
				if (scaleX == 0.0d || scaleY == 0.0d) {
					_log.warn("multiplier values could not be zero values, reset multiplier values to 1");
					scaleX = 1.0d;
					scaleY = 1.0d;
				}
				getImageInjector().setCoordinateMultipliers(scaleX, scaleY);
			}
			catch (NumberFormatException e) {
				// At this point scaleX and scaleY still hold 1.0 or a partially parsed value, not
				// the raw text, so the logged numbers are not what was read.
				_log.warn("Could not parse project property element.coord.multiplier, expected double, got: " + scaleX + ", " + scaleY);
				scaleX = 1.0d;
				scaleY = 1.0d;
			}
		}
	}
	
	
	@Override
	public boolean isRooted() {
		return getState().equals(DeviceStatus.Open) || getState().equals(DeviceStatus.Ready);
	} 
	
	@Override
	public String getAgentId() {
		return "Android";
	}
	
	@Override
	public boolean isDebugMode() {
		if (getDeviceInfo().isRemote()) {
			return DeviceStatus.Ready == getState() || DeviceStatus.Open == getState();
		}
		if (getHostDevice() == null) {
			return false;
		}
		return getHostDevice().isOnline();
	}
	
	@Override
	public boolean isActive() {		
		return true;
	}
	
	private void initWithDevice(AndroidDevice device) {
		setDevice2(device);
		// The serial number is set twice. The value from getDeviceSerialNumber() below is the one
		// that stays.
		deviceInfo.setSerialNumber(getHostDevice().getSerialNumber());
		deviceInfo.setDeviceType(DeviceType.ANDROID);
		deviceInfo.setSerialNumber(getHostDevice().getDeviceSerialNumber());
		setDeviceState(DeviceStatus.Ready);
		if (!getDeviceInfo().isRemote()) {
			try {
				Process p = Runtime.getRuntime().exec(StudioConfiguration.getInstance2().getAdbPath() + " devices");
				BufferedReader reader =
			            new BufferedReader(new InputStreamReader(p.getInputStream()));
	            String line;
	            while((line = reader.readLine()) != null)
	            {
	                // Each output line of "adb devices" is "serial<TAB>state". Only the line for
	                // this serial can move the state away from Ready: unauthorized becomes
	                // Unauthorized and offline becomes Error.
	                if(line.split("\t").length > 1 && line.split("\t")[0].equals(getDeviceInfo().getSerialNumber()) && line.split("\t")[1].equals("unauthorized")) {
	                    setDeviceState(DeviceStatus.Unauthorized);
	                } else if(line.split("\t").length > 1 && line.split("\t")[0].equals(getDeviceInfo().getSerialNumber()) && line.split("\t")[1].equalsIgnoreCase("offline")) {
	                	setDeviceState(DeviceStatus.Error);
	                }
	            }
			} catch (Exception e) {}
		}
	}
	
	private void initFromCloudInfo(CloudServerDeviceInfo deviceInfo) {
		this.deviceInfo.setSerialNumber(deviceInfo.getDeviceId());
		this.deviceInfo.setDeviceType(DeviceType.ANDROID);
		this.setDeviceCategory(DeviceCategory.toDeviceCategory(deviceInfo.getDeviceCategory()));
		try {
			// Audio support is taken as the initial paused flag. If reading it throws, the device
			// falls back to not paused.
			this.setPaused(deviceInfo.getAudioSupport());
		} catch (Exception e) {
			// audio support may be absent
			this.setPaused(false);
		}
	}
 
	@Override
	public boolean lockControl(Object device, boolean needRedraw) {
		if (device instanceof AndroidDevice) {
			if (getHostDevice() == null) {
				// With no host device bound yet, only a device whose serial matches the stored one
				// is accepted. With a host device already bound, a mismatching device is still
				// reported as handled, but it is not bound.
				if (this.deviceInfo.getSerialNumber().equals(((AndroidDevice)device).getSerialNumber())){
					setDevice2(device);
				}
				else {
					return false;
				}
			}
			else if (((AndroidDevice) device).getSerialNumber().equals(getHostDevice().getSerialNumber())) {
				setDevice2(device);
			}
			// This wakes rebootAndWait, which waits on this monitor for deviceReady to become
			// true.
			synchronized (this) {
				deviceReady = true;
				notifyAll();
			}
			if (running) {
				try{
					// resetState is retried once after 3 seconds. An exception from the second
					// attempt propagates to the caller.
					resetState();
				}catch(Exception e){
					ThreadUtils.sleep(3000);
					resetState();
				}
			}
			return true;
		}
		return false;
	}
	
	protected UiAutomatorScreenInjector getInjectorOrInit(boolean resetState) {
		// resetState runs only when asked and only if there is no injector yet, so this can still
		// return null.
		if (resetState && (injector == null)) resetState();
		return injector;
	}
	
	@Override
	public UiAutomatorScreenInjector getInputInjector() {
		return injector;
	}
		
	public void resetDevice2() {
		getHostDevice().startEventListener();
	}
	
	public void sendScript(String script, String arg){
    	try{
	    	String expandedScript = expandTouchScript(script);
	    	try {
		        pushScriptFile(expandedScript, arg);
	    	}
	    	catch(Throwable t)
	    	{
	    		// Fallback path: each touch line is run as its own shell call with a 10 second
	    		// timeout, in the same order as the script. This is slower but needs no file push.
	    		println("Failed to send file using fast script will use the slow option");
	        	String[] lines = script.split("\n");
	            for(String line : lines)
	            {
	                String[] touchLine = line.split("::");
	                if(touchLine.length == 2){
	                	getHostDevice().executeShell(TouchUtils.toShellCommand(touchLine[1]),10000);
	                }
	            }
	    	}
    	}
    	catch(Exception e){
    		// Any failure, including one in the fallback loop, is rethrown unchecked so the caller
    		// sees that the script did not run.
    		throw new RuntimeException(e);
    	}
    }
    
    public void pushScriptFile(String expandedScript,String arg){
    	File tempFile = null;
    	try{
	        tempFile = TempFileManager.getInstance().createTempFile();
	        // If the write fails, the error is only logged and the push still goes ahead with
	        // whatever was written to the file.
	        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(tempFile) , "UTF-8")){
	        	writer.write(expandedScript);
	        }
	        catch(IOException e){
	        	_log.error("Cant write script to file" , e);
	        } 
	        // The remote name reuses the local temp file name under the target directory arg. The
	        // file must be made executable, then run, then removed, in that order.
	        getHostDevice().pushFile(tempFile.getAbsolutePath(), arg + "/" + tempFile.getName());
	        runShell("chmod 777 " + arg + "/" + tempFile.getName(),10000);
	        runShell("sh " + arg + "/" + tempFile.getName(),10000);
	        runShell("rm " + arg + "/" + tempFile.getName(),10000);
    	}catch(Exception e){
    		throw new RuntimeException(e);
    	} finally {
    		// The local temp file is deleted on every path. The remote copy is removed only if the
    		// earlier shell steps succeed.
    		if (null != tempFile) tempFile.delete();
    	}
    }
	
	@Override
	public void disconnect() {
		VideoRecorder vrecorder = (VideoRecorder) VideoManager.getInstance().find(deviceInfo.getSerialNumber(), DialogKey.VideoCore);
		if (null != vrecorder) {
			 vrecorder.getVersion();
		}
		if(injector != null) {
			// Port forwards are removed only when an injector existed. The same close, null and
			// remove-forwards order is repeated in startSession and close(boolean).
			injector.close();
			injector = null;
			removeAdbForwards();
		}
		closeInstrumentation();
		if (!getDeviceInfo().isRemote()) this.setDeviceState(DeviceStatus.Offline);
		setDevice2((Object)null);
		if (getDeviceState() != null && getDeviceState().getFrame() != null) {
			getDeviceState().getFrame().setInjector(null, null);
		}
	}
	
	@Override
	public boolean rebootAndWait(long timeout) {
		boolean timeoutReached = false;
		// This is cleared before sending reboot, so only a lockControl call made after the reboot
		// can end the wait loop.
		deviceReady = false;
		try {
			_log.info("send reboot");
			runAdbArgs("reboot");
		} catch (Exception e) {
			_log.error("Could not send reboot command to device", e);
			throw new RuntimeException(e.getMessage());
		}
		boolean dontWait = false;
		// A timeout of 0 skips waiting for the device. It still starts DeviceRebootTask, but the
		// running loop then exits at once. A negative timeout is only logged, and then behaves
		// like an immediate timeout.
		if (timeout == 0) {
			dontWait = true;
		}
		if (timeout < 0) {
			_log.warn("Illegal timeout !");
		}
		final long tStart = System.currentTimeMillis();
		if (!dontWait) {
			try{
				ThreadUtils.sleep(1000);
			}catch (InternalException e) {
				//can ignore
			}
			final long tw = System.currentTimeMillis();
			try {
				_log.info("Waiting for device to be ready.");
				// adb wait-for-device is bounded to 2 minutes. Its failure or timeout is only
				// logged, and the readiness loop below still runs.
				runAdbWithTimeout(120000L, "wait-for-device");
			}
			catch (Exception e) {
				_log.debug("wait-for-device stopped after: " + (System.currentTimeMillis() - tw), e);
			}
			_log.info("wait for device to be set");
			while (true) {
				synchronized (this) {
					initDeviceState();
					if (deviceReady && null != getHostDevice()) {
						break;
					}
				}
				try {
					synchronized (this) {
						// Waits up to 1 second per round, and is woken early by notifyAll in
						// lockControl. An interrupt ends waiting without marking a timeout.
						wait(1000);
					}
				}
				catch (Exception e) {
					break;
				}
				if ((System.currentTimeMillis() - tStart) > timeout) {
					_log.error("The reboot was timed out, device is " + getHostDevice());
					timeoutReached = true;
					break;
				}
			}
			if (System.currentTimeMillis() - tStart> timeout) {
				timeoutReached = true;
			}
			if (timeoutReached) {
				_log.error("Reboot Timeout ");
			}
		}
		// Restarting the session happens asynchronously. The loop below polls every 3 seconds
		// until running is set or the overall timeout is spent.
		new Thread(new DeviceRebootTask(this)).start();
		while (! running && System.currentTimeMillis() - tStart < timeout) {
			try {
				ThreadUtils.sleep(3000);
			} catch (InternalException e) {
				//can ignore
			}
		}
		// With no wait (timeout 0), success depends only on running. Otherwise a reached timeout
		// makes the result false even if running became true.
		return running && (!(timeoutReached) || dontWait);
	}
	public String getConnectionStatus(){	
		AndroidDevice ad = (AndroidDevice) DeviceBridgeManager.getInstance().getLocalDevices().get(deviceInfo.getSerialNumber());
		if(ad == null){
			return "NOT_FOUND";
		}
		else if(ad.isOnline()){
			return "ONLINE";
		}
		else {
			return "OFFLINE";
		}	
	}
	
	public String getLocationProviders() {
		return getPackagePath("settings get secure location_providers_allowed").trim();
	}
	
	@Override
	public void setFeature(LocationProvider feature, boolean value) {
		String oldLocationValue = getLocationProviders();
		boolean isServiceAlreadyActive = false;
		if(oldLocationValue.contains(feature.value())){
			isServiceAlreadyActive = true;
		}
		if(value == true && isServiceAlreadyActive == false){
			String command = "";
			// Before Android 6 the providers list cannot take +/- edits. If the list is empty, the
			// single provider is written (and the command runs twice). Otherwise both gps and
			// network are written.
			if(androidVersion  < 6 ){
				if(oldLocationValue.isEmpty()){
					command = "settings put secure location_providers_allowed " + feature.value();
					getPackagePath(command);
				} else {
					command = "settings put secure location_providers_allowed gps,network";
				}	
			}else {
				command = "settings put secure location_providers_allowed +" + feature.value();
			}		
			getPackagePath(command);
		}else if(value == false && isServiceAlreadyActive == true ){
			String command = "";
			if(androidVersion < 6){
				// On older versions, turning one provider off rewrites the whole list to whichever
				// of gps or network remains, or to no providers at all.
				LocationProvider locationState = LocationProvider.NO_LOCATION_SERVICES;
				if(feature.equals(LocationProvider.NETWORK) && oldLocationValue.contains(LocationProvider.GPS.value())){
					locationState  = LocationProvider.GPS;
				}
				else if(feature.equals(LocationProvider.GPS) && oldLocationValue.contains(LocationProvider.NETWORK.value())){
					locationState = LocationProvider.NETWORK;
				}	
				command = "settings put secure location_providers_allowed " + locationState.value();
			}else {
				command = "settings put secure location_providers_allowed -" + feature.value();
			}
			getPackagePath(command);
		}else{
			_log.debug(feature.value() + " service is already " + (value ? "on" : "off"));
		}	
	}
	
	@Override
	public boolean isConnected4() {
		// ARM emulators are refused unless the enable.emulator configuration value is exactly
		// "true".
		if (getHostDevice() != null && getHostDevice().isEmulator() && getHostDevice().isARM() && !"true".equals(StudioConfiguration.getInstance2().d("enable.emulator"))) {
			String url = ProjectModel.getInstance().getDocumentationUrl("Connecting An Android Emulator", "SA");
			String message = "<html><body>Open Device feature is not supported for Android Emulators.<br>To capture scene or Object spy feature, please go to the Debug tab.<br> <A href=\"" + url + "\">For more information</A></body></html>";
			ReporterFacade.getInstance().logInfo(message, "Emulator Screen");
			return false;
		}
		
		// If the registered factory can handle this device, it is reported as connected without
		// opening the screen frame.
		if (canHandle(DeviceFactoryRegistry.getInstance().getFactory(this))) {
			return true;
		}
		try {
			setDeviceState(DeviceStatus.Open);
			getDeviceState().initScreen();
			if (ProductConfig.manualMode) {
				getDeviceState().getFrame().setLocationByPlatform(true);
			} else {
				getDeviceState().configureLocation();
			}
			getDeviceState().getFrame().setClosingListener(this);
			getScreenInjector().setConfigured(false);//reset
			if (!ProductConfig.isManualMode()) {
				if(Boolean.TRUE.equals(TimeoutRunner.getStatus(deviceInfo.getSerialNumber()))) {
					getDeviceState().getFrame().setVisible(true);
				} else {
					_log.info("Opening reflection was interrupted");
				}	
			}	
		}
		catch (Exception e) {
			_log.warn("Cannot open android device", e);
			setDeviceState(DeviceStatus.Error);
		}
		try {
			setOrientation(Orientation.getOrientation(DeviceProperty2.ORIENTATION.readProperty(deviceInfo)), false);
		}
		catch (Exception e) {
			_log.warn("Failed to set default orientation", e);
		}
		// Returns true even when opening failed and the state was set to Error. Callers must check
		// the state to tell the two apart.
		return true;
	} 
	
	private void pushFileToDevice(String from , String to , int msTimeout){
			try{
				getHostDevice().pushFile(from, to);
			}catch(Exception e){
				_log.error("can not push file to device",e);
				throw new RuntimeException(e);
			}
	}

	@Override
	public void close() {
		close(true);
	}
	
	
	@Override
	public void startSession() {
		// The parent session is closed first. In mac grid mode the full local teardown follows,
		// but without ending the session.
		super.close();
		if (ProductConfig.macGridMode) {
			close(false);
		} else {
			if (injector != null) {
				injector.close();
				injector = null;
				removeAdbForwards();
			}
			closeInstrumentation();
		}
	}
	
	public void close(boolean endSession) {
		try {
			// Restoring the configured orientation with freezing off releases any rotation lock
			// before teardown.
			setOrientation(Orientation.getOrientation(DeviceProperty2.ORIENTATION.readProperty(deviceInfo)), false);
		}
		catch (Exception e) {
			_log.debug("Failed to unfreeze rotation");
		}
		if(logger != null){
			try{
				logger.clean();
				logger.close();
			}catch(Exception e){
			}
		}
		if (forwarder != null) {
			forwarder.close();
		}
		if (injector != null ) {
			try{
				injector.close();
				injector = null;
				removeAdbForwards();
			}catch(Exception e){
				_log.info("unable to execute command" , e);
			}
		}
		closeInstrumentation();
		webDriver = null;
		if (capturer != null ) {
			capturer.close();
			capturer = null;
		}
		if (chromeDriver != null ){
			closeChromeDriver();
		}
		this.running = false;
		screenImage = null;
		getScreenInjector().reset();
		// endSession and the parent close run only for a full close. startSession passes false so
		// it can reuse the device.
		if (endSession ) {
			endSession();
			super.close();
		}
	}
	
	public void closeInstrumentation() {
		if (agent != null) {
			agent.closeInstrumentation();
			agent = null;
		}
	}	
	

}
