/*
 * Singleton that starts and stops recording sessions on mobile devices or the desktop.
 * selectAndRecord gathers a recording state, either from the selection dialog or, in onlyMode,
 * from the selected device and app capabilities. It then runs startRecording through a
 * RecordingWorker behind a progress dialog and blocks until the resulting device kind is known.
 * startRecording picks the desktop, visual, outside-app or app/web launch path; each path builds a
 * recorder, an event collector and a screen capture thread and wires them together. stopRecording
 * tears those down and returns the collected events, and RecordingStatus exposes the session flags
 * to the rest of the program.
 */
package com.torlelin.recorder;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.image.WindowsDesktopDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.LaunchFailException;
import com.torlelin.image.agent.appium.AppiumCapabilitiesManager;
import com.torlelin.image.agent.appium.AppiumCapability;
import com.torlelin.image.agent.commands.CommandParams;
import com.torlelin.image.agent.wp.WpUiHandler;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.imagestudio.app.ApplicationManager;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.ReporterFacade;

import imagestudio.AppSelectionDialog;
import imagestudio.MainWindow;
import imagestudio.MessageDialog;
import imagestudio.actions.DeviceActions;
import imagestudio.app.controller.ApplicationController;
import imagestudio.panels.DevicePanelRecorder;
import imagestudio.scriptbuilder.ScriptBuilder;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Record Controller
 * 
 */
public class RecordingController implements RecordingStatus {
    
    /**
     * Created eagerly when the class loads, so the constructor registers with the status holder
     * and the device manager only once.
     */
    private static RecordingController instance = new RecordingController();
    
    /**
     * The recorder, event collector and screen capture of the current session are created together
     * by each launch path and cleared together by stopRecording.
     */
    private EventCollector eventListener = null;
    private Recorder activeRecorder = null;
    private ScreenCaptureThread screenRecorder = null;
    private static final Logger _log = Logger.getLogger(RecordingController.class);
    /**
     * Device being recorded; DeviceStatusListener compares stop requests against it by name. It is
     * null for the desktop, for unrecognised targets and after stopRecording.
     */
    private AbstractDevice currentDevice;
    
    /**
     * True only for a session started with the outside-app option; reset at the start of every
     * startRecording call.
     */
    private boolean outsideApp = false;
    private boolean recording = false;
    private String applicationName = null;
    /**
     * Set by launchDevice and used only to choose the status label.
     */
    private boolean webRecording = false;
    
    private RecordingController() {
        // Makes this controller the object returned by RecordingStatusHolder.getInstance() from
        // the moment the class is loaded.
        RecordingStatusHolder.setInstance(this);
        DeviceManager.getInstance().addDeviceListener(new DeviceStatusListener(this));
    }
    
    public static RecordingController getInstance() {
        return instance;
    }
    
    /**
     * Called from RecordingWorker off the event thread. Returns the recorded device's kind,
     * DeviceKind.UNKNOWN for the desktop, or null when the state has no device or the visual path
     * gets no device.
     */
    DeviceKind startRecording(RecordingState recordData) {
    	String application = null;
        Object device = recordData.getDevice();
        outsideApp = false;
        recording = true;
        if (device == null) {
            return null;
        }
        
        AbstractDevice dev = null;
        
        if (device instanceof AbstractDevice) {
            dev = (AbstractDevice) device;
            currentDevice = dev;
        } else {
            // A target that is not a device is matched by its string form. Only "desktop" starts a
            // recording, using a ProcessRecorder and a capture of the Windows desktop with fast
            // mode off, so mouse moves are kept.
            if ("desktop".equalsIgnoreCase(String.valueOf(device))) {
                activeRecorder = new ProcessRecorder();
                eventListener = new EventCollector();
                screenRecorder = new ScreenCaptureThread(WindowsDesktopDevice.getInstance(), false);
                screenRecorder.startCapture();
                activeRecorder.setScreenRecorder(screenRecorder);
                activeRecorder.setRecordEventListener(eventListener, screenRecorder);
                activeRecorder.launch(false, false);
                return DeviceKind.UNKNOWN;
            } else {
                // Any other value that is not a device clears the current device, and the method
                // continues with dev null.
                currentDevice = null;
            }
        }

        this.applicationName = recordData.getApplication();
        // Browser choices are recognised by their display text or short name, ignoring case.
        boolean isChrome = this.applicationName.equalsIgnoreCase("Chrome (Android 4.1 or higher)")|| this.applicationName.equalsIgnoreCase("chrome");
        boolean isSafari = this.applicationName.equalsIgnoreCase("Safari (iOS 7 or higher)")|| this.applicationName.equalsIgnoreCase("safari");
        boolean isContinueWeb = this.applicationName.equalsIgnoreCase(AppSelectionDialog.CONTINUE_WEB) || this.applicationName.equalsIgnoreCase("Continue Chrome") || 
        		this.applicationName.equalsIgnoreCase("Continue Safari");
        // In onlyMode, a Chrome or Safari choice continues an existing web session only if the
        // state's continue flag says so; this replaces the check based on the name.
        if (ProductConfig.onlyMode  && (isChrome || isSafari)){
        	isContinueWeb = recordData.isContinue();
        }	
        boolean isWeb = false;
        String applicationWithUrl = null;
        String launchName = null;
        if (this.applicationName.equalsIgnoreCase(AppSelectionDialog.WEB) || isChrome || isSafari || isContinueWeb) {
            String baseUrl = recordData.getUrl();
            if (baseUrl != null
                    && (!baseUrl.toLowerCase().startsWith("http://")
                            && (!baseUrl.toLowerCase().startsWith("https://")))) {
                baseUrl = "http://" + baseUrl;
            }
            isWeb = true;
            // A new web session stores the URL in the dialog history and builds a launch target
            // prefixed chrome:, safari: or experibrowser:, the last for the generic web choice.
            // Continuing a web session launches nothing and passes the CONTINUE_WEB marker
            // instead.
            if (!isContinueWeb){
                AppSelectionDialog.setURLHistory(baseUrl);
                if (isChrome) {
                    applicationWithUrl = "chrome:" + baseUrl;
                } else if (isSafari) {
                    applicationWithUrl = "safari:" + baseUrl;
                } else {
                    applicationWithUrl = "experibrowser:" + baseUrl;
                }
                launchName = applicationWithUrl.toString();
            } else {
                if (isContinueWeb) {
                    application = AppSelectionDialog.CONTINUE_WEB;    
                }
            }
        } else if (this.applicationName.equalsIgnoreCase(AppSelectionDialog.CURRENT_LAUNCHED_APPLICATION)) {
            // Recording the application that is already running uses an empty launch name, which
            // the Android and iOS helpers treat as nothing to launch; the WpUiHandler path instead
            // checks that an instrumented app is running.
            application = AppSelectionDialog.CURRENT_LAUNCHED_APPLICATION;
            launchName = "";
        } else {
            launchName = applicationName.toString();
        }
        
        boolean dynamic = recordData.isDynamic();
        // noReset is true when the session does not continue, and it is passed as the relaunch
        // parameter of launch commands.
        boolean noReset = !recordData.isContinue();
        // Outside-app sessions pass a null launch name, so no application is installed or launched
        // by name.
        if (recordData.isOutsideApp()) {
            outsideApp = true;
            return launchDevice(dev, null, applicationWithUrl, isWeb,
            		dynamic, application, noReset, recordData.isInstrumented());
        }

        // The visual-recording choice launches nothing and records the device in its current
        // state.
        if (AppSelectionDialog.VISUAL_RECORDING.equalsIgnoreCase(launchName)) {
            return startRecordingOnDevice(dev);
        } else {
            return launchDevice(dev, launchName, applicationWithUrl, isWeb, 
            		dynamic, application, noReset, recordData.isInstrumented());
        }
    }
    
    @Override
	public boolean isOutsideApp() {
        return outsideApp;
    }

    @Override
	public boolean isRecording() {
        return recording;
    }

    /**
     * Blocks the caller until the worker finishes. Returns null when the user cancels the dialog
     * or one of the onlyMode checks fails.
     */
    public DeviceKind selectAndRecord() {
        // Any recorder left over from an earlier session is killed before a new selection is made.
        if (activeRecorder != null) {
            activeRecorder.kill();
        }
        
        Collection<Device> devices = DeviceManager.getInstance().getDevices();
        ArrayList<Object> devNames = new ArrayList<Object>();
        for (Device device : devices) {
            // The devices offered are those in debug mode, apart from Android emulators.
            if (device.isDebugMode() && !(device.isEmulator() && device.getDeviceType() == DeviceType.ANDROID)) { 
                devNames.add(device);
            }
        }
        // The desktop target is offered only when neither manual mode nor only mode is set.
        if (!ProductConfig.manualMode && !ProductConfig.onlyMode) {
            devNames.add("desktop"); 
        }
        RecordDataSource dataProvider = null;
        if (ProductConfig.onlyMode){
            RecordingState data = new RecordingState();
            Device device = AppiumCapabilitiesManager.MANAGER.getDeviceSelectionProvider().getSelectedDevice();
            if (device == null) {
                MessageDialog.showMessage(
                        "Please select a device.", "Recording");
                return null;
            }
            // A remote device must be reserved; if tryReserve(false) fails, a message is shown and
            // nothing starts.
            if (device.getDeviceInfo().isRemote() && !device.tryReserve(false)) {
                MessageDialog.showMessage(
                        "The selected device need to be reserved", "Recording");
                return null;
            }
            // Only devices in the Ready or Open state are accepted.
            if (device.getState() != DeviceStatus.Ready && device.getState() != DeviceStatus.Open) {
                MessageDialog.showMessage(
                        "Please select a device that is ready.", "Recording");
                return null;
            }
            AppItem app = AppiumCapabilitiesManager.MANAGER.getSelectedApp();    
            if (app == null)  {
                MessageDialog.showMessage(
                        "Please select an applicaiton.", "Recording");
                return null;
            }
            data.setUrl((String) AppiumCapabilitiesManager.MANAGER.getAppCapabilityValue(app, AppiumCapability.URL));
            data.setDevice(device);
            // Sessions started this way are always dynamic. Instrumentation and continuing come
            // from the app's capabilities, with NO_RESET used as the continue flag.
            data.setDynamic(true);
            data.setInstrumented(AppiumCapabilitiesManager.MANAGER.getAppCapabilityBoolean(app, AppiumCapability.INSTRUMENT));
            data.setContinuing(AppiumCapabilitiesManager.MANAGER.getAppCapabilityBoolean(app, AppiumCapability.NO_RESET));
            data.setApplication(app.toString());

            
            // An app named "no.app" means the recording is made outside any application.
            data.setOutsideApp("no.app".equals(app.getAppName()));
            dataProvider  = new RecordDataProvider(this, data);
        } else {
            // When the dialog is not cancelled, it serves as the data source itself.
            AppSelectionDialog dialog = new AppSelectionDialog(devNames.toArray());
            dialog.setLocationRelativeTo(ApplicationController.getInstance().getFrame());
            dialog.setVisible(true);
            if (dialog.isCancel()) {
                return null;
            }
            dataProvider = dialog;
        }
        final MainWindow progressDialog = new MainWindow(
                ApplicationController.getInstance().getFrame(), true, false);
        progressDialog.setTitle("Preparing For Recording...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelInvisible();
        // The progress dialog is shown later on the event thread, while this thread goes on to
        // start the worker.
        SwingUtilities.invokeLater(new PreparingDialogTask(this, progressDialog));
        RecordingState recordData = dataProvider.getRecordData();
        /*
         * The actual application logic is wrapped into SwingWorker, allowing
         * later to start it and show a "wait" dialog while this potentially
         * lengthy process runs.
         */
        SwingWorker<DeviceKind, Void> worker = 
                new RecordingWorker(this, progressDialog, recordData);
        System.err.println(recordData);
        worker.execute();
        
        try {
            // get() waits for startRecording to finish, and rethrow passes on anything it throws
            // without wrapping it.
            return worker.get();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Returns the collector's events as sorted by takeSortedScreens, or an empty array when there
     * is no collector. All session objects are cleared, so the next start builds new ones.
     */
    public RecordedEvent[] stopRecording() {
        ScriptBuilder.getInstance().setShortDescription(MessageBundle.getString("start.Record.Action.text"));
        currentDevice = null;
        recording = false;
        // Capture stops first; stopCapture joins the capture thread, so no scene is added after
        // this point.
        if (screenRecorder != null) {
            screenRecorder.stopCapture();
        }
        if (activeRecorder != null) {
            // The device of a DevicePanelRecorder has its instrument flag cleared, undoing the
            // flag set when recording started.
            if (activeRecorder instanceof DevicePanelRecorder) {
                if (((DevicePanelRecorder) activeRecorder).getDevice() != null) {
                ((DevicePanelRecorder) activeRecorder).getDevice().setInstrumentFlag(false);
                }
            }
            activeRecorder.kill();
        }
        RecordedEvent[] result = new RecordedEvent[0];
        if (eventListener != null) {
            result = eventListener.takeSortedScreens();
        }
        activeRecorder = null;
        eventListener = null;
        screenRecorder = null;
        return result;
    }
    
    /**
     * Opens the device unless it is already open or is a WpUiHandler, then dispatches on the
     * device type and returns the matching kind. Any other device type ends in a RuntimeException.
     */
    private DeviceKind launchDevice(AbstractDevice dev, String applicationName, String applicationWithUrl, 
    		boolean isWeb, boolean requireApp, String application, boolean noReset, boolean instrumented){
        webRecording = isWeb;
        boolean isWindowsPhone = dev instanceof WpUiHandler;
        if (!isWindowsPhone && dev.getState() != DeviceStatus.Open){
            DeviceActions.openAndWait(dev, 10000);
        }
        if (dev instanceof AbstractAndroidDevice) {
            launchAndroid((AbstractAndroidDevice) dev, applicationName, applicationWithUrl, isWeb, requireApp, noReset, instrumented);
            return DeviceKind.ANDROID;
        } else if (dev instanceof AbstractIosDevice) {
            launchIPhone((AbstractIosDevice) dev, applicationName, applicationWithUrl, isWeb, requireApp, noReset);
            return DeviceKind.IPHONE;            
        } else if (isWindowsPhone) {
            launchWindowsPhone((WpUiHandler) dev, applicationName,
                    applicationWithUrl, isWeb, requireApp, application, noReset);
            return DeviceKind.WINDOWS_PHONE;
        }
        throw new RuntimeException("This device doesn't support native recording");            
    }
    
    /**
     * Casts to WpUiHandler, so only such devices may be passed. If an instrumented app is running,
     * the device is opened; otherwise the error is reported and a user-input InternalException
     * stops the start.
     */
    private void verifyInstrumentedApp(AbstractDevice dev) {
        WpUiHandler wp = (WpUiHandler) dev;
        if (wp.isInstrumentedRunning(true)) {
            DeviceActions.openAndWait(dev, 10000);
        } else {
        	String message = "Cannot start recording. No instrumented application is running on device: "
        								+ wp.getDeviceInfo().getName();
        	ReporterFacade.reportError(message, "Start Recording");
        	
            throw new InternalException(null, message, InternalException.USER_INPUT_ERROR);
        }
        
    }

    /**
     * Visual recording attaches a recorder and a fast-mode capture without launching anything. It
     * calls launch(false, false), whereas the app paths pass true and requireApp.
     */
    private DeviceKind startRecordingOnDevice(AbstractDevice dev) {
        if (dev != null) {
        	if (dev instanceof WpUiHandler){
        		verifyInstrumentedApp(dev);
        	}
        	activeRecorder = dev.createRecorder();
            eventListener = new EventCollector();
            screenRecorder = new ScreenCaptureThread(dev, true);
            screenRecorder.startCapture();
            activeRecorder.setScreenRecorder(screenRecorder);
            activeRecorder.setRecordEventListener(eventListener, screenRecorder);
            activeRecorder.launch(false, false);
            dev.setInstrumentFlag (true);
            // The kind returned comes from the device itself, not from a type check as in
            // launchDevice.
            return dev.getOriginator();
        } else {
            return null;
        }
    }

	/**
	 * For native apps, installs the app if it is missing, then launches it unless it is already in
	 * front, and only then wires up recording. The capture thread is started before it is handed
	 * to the recorder.
	 */
	private void launchAndroid(AbstractAndroidDevice dev, String applicationName,
			String applicationWithUrl, boolean isWeb, boolean requireApp, boolean noReset, boolean instrumented) {
    
        if (!isWeb &&
                (applicationName != null && !applicationName.isEmpty())) {
            installAppIfMissing(dev, applicationName);
        }
        if (applicationName != null && !applicationName.isEmpty()) {
            launchAppWithCheck(dev, applicationName, isWeb, applicationWithUrl, noReset, instrumented);
        }
        activeRecorder = dev.createRecorder(); 
        eventListener = new EventCollector();
        screenRecorder = new ScreenCaptureThread(dev, true);
        screenRecorder.startCapture();
        activeRecorder.setScreenRecorder(screenRecorder);
        activeRecorder.setRecordEventListener(eventListener, screenRecorder);
        activeRecorder.launch(true, requireApp);
        
        // Publishes a Launch event naming the app, so the recording begins by launching it. In web
        // sessions the name is the browser-prefixed URL; continued web sessions have no name and
        // publish no event.
        if (applicationName != null && !applicationName.equals("")) {
            RecordedEvent event = new RecordedEvent();
            event.type = EventType.Launch;
            event.activityName = applicationName;
            activeRecorder.publishEvent(event);
        }
        dev.setInstrumentFlag(true);
	}

	/**
	 * Web sessions open the URL; otherwise the app name is run as a command, and if that throws
	 * LaunchFailException it is retried with a task: prefix. Any failure is reported with the
	 * app-not-installed message and rethrown unchecked.
	 */
	private void launchIPhone(AbstractIosDevice dev, String applicationName,
			String applicationWithUrl, boolean isWeb, boolean requireApp, 
			boolean noReset) {
		boolean isUrlLaunch = false;
		boolean sendLaunchCommand = true;
		try {
		    if (isWeb) {
		        if (applicationWithUrl != null) {
		            dev.checkElementState(applicationWithUrl, noReset, true);
		        }
		    } else if (applicationName != null && (!applicationName.isEmpty())) {

		        try {
		        	dev.executeCommand(applicationName, CommandParams.empty()
		        			.put("instrumented", true)
		        			.put("relaunch", noReset));
		        } catch (LaunchFailException lfExc) {
		            _log.warn("Could not launch " + applicationName
		                    + ", will try direct API");
		        	dev.executeCommand("task:"+ applicationName, CommandParams.empty()
		        			.put("instrumented", true)
		        			.put("relaunch", noReset));
		        }
		    }
		} catch (Exception e) {
		    ReporterFacade.reportError(MessageBundle
		            .getString("startRecording.appIsNotInstalled.message"),
		            MessageBundle.getString("startRecording.Dialog.title"));
		    throw new RuntimeException("Failed to launch application: " + e.getMessage());
		}

		activeRecorder = dev.createRecorder();
		
		eventListener = new EventCollector();
		screenRecorder = new ScreenCaptureThread(dev, true);
		screenRecorder.startCapture();
		activeRecorder.setScreenRecorder(screenRecorder);
		activeRecorder.setRecordEventListener(eventListener, screenRecorder);
		activeRecorder.launch(true, requireApp);
		
		if (sendLaunchCommand && applicationName != null && !applicationName.equals("")) {
		    RecordedEvent event = new RecordedEvent();
		    
		    event.type = EventType.Launch;
		    event.activityName = applicationName;
		    activeRecorder.publishEvent(event);
		}
		dev.setInstrumentFlag(true);
		// The device is opened again after recording has been wired up.
		dev.openDevice();
	}

    private void launchWindowsPhone(WpUiHandler dev,
            String applicationName, String applicationWithUrl, boolean isWeb,
            boolean requireApp, String application, boolean noReset) {
        WpUiHandler dev1 = dev;
        boolean sendLaunchCommand = false;
        if (applicationName != null && (!applicationName.isEmpty())) {
            // The app is launched when it is not running, and always when noReset is true;
            // otherwise the device is only opened and no Launch event is recorded.
            if (!dev.isProcessRunning(applicationName) || noReset) { 
                launchApplication(dev1, applicationName, isWeb, applicationWithUrl, noReset);
                sendLaunchCommand = true;
            } else {
                DeviceActions.openAndWait(dev, 10000);
            }
        } else if (AppSelectionDialog.CURRENT_LAUNCHED_APPLICATION.equals(application) || AppSelectionDialog.CONTINUE_WEB.equals(application)) {    
            verifyInstrumentedApp(dev);
        }
        
        activeRecorder = dev1.createRecorder();
        
        eventListener = new EventCollector();
        screenRecorder = new ScreenCaptureThread(dev1, true);
        screenRecorder.startCapture();
        activeRecorder.setScreenRecorder(screenRecorder);
        activeRecorder.setRecordEventListener(eventListener, screenRecorder);
        activeRecorder.launch(true, requireApp);
        
        if (sendLaunchCommand) {
            RecordedEvent event = new RecordedEvent();
            
            event.type = EventType.Launch;
            event.activityName = applicationName;
            activeRecorder.publishEvent(event);
        }
        dev.setInstrumentFlag(true);
        
    }
    
    /**
     * Any failure, including one from the install worker, is rethrown unchanged by rethrow.
     */
    private void installAppIfMissing(AbstractAndroidDevice dev, String applicationName) {
    	
        try {
            if(applicationName == null){
                return;
            }
            // The package list is searched as plain text for the part of the name before the first
            // slash; for example, a name of the form pkg/.Main checks only for pkg.
            String installedApps = dev.runShellCommand("pm list packages", 10000);
            // A cloud: prefix is removed before matching and before the application lookup.
            if (applicationName.startsWith("cloud:")){
            	applicationName = applicationName.substring("cloud:".length());
            	
            }
            // If the shell returns null output, installation is skipped.
            if ((installedApps != null) && !installedApps.contains(applicationName.split("/")[0])){
                // When matchesFilter returns false, nothing is installed and recording goes on
                // without the app.
                if (ReporterFacade.matchesFilter("This application is not installed on the device. Try installing it?",
                        "Application is not installed")) {
                    // The device's proxy settings object is cast to a Window and used as the
                    // dialog's owner.
                    final MainWindow progressDialog = new MainWindow((Window) dev.getProxySettings(), 
                            true, false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setTitle("Install application...");
                    AppItem app = ApplicationManager.getInstance().findApplication(applicationName);
                    progressDialog.setIndeterminate(true);
                    SwingUtilities.invokeLater(new InstallDialogTask(this, progressDialog));
                    SwingWorker<Void, Void> installWorker = 
                            new InstallAppWorker(this, progressDialog, dev, app);
                    installWorker.execute();
                    // Blocks until installation ends, so the launch that follows finds the app.
                    installWorker.get();

                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }

	}
    
    /**
     * Used on the WpUiHandler path. An InterruptedException ends the launch without a report; any
     * other failure is reported and rethrown unchecked.
     */
    private void launchApplication(AbstractDevice dev, String applicationName,
            boolean isWeb, String applicationWithUrl, boolean noReset) {
        
        try {
            DeviceActions.openAndWait(dev, 10000);
            if (isWeb) {
                if (applicationWithUrl != null) {
                    dev.checkElementState(applicationWithUrl, noReset, true);
                }
            } else if (applicationName != null) {
                dev.executeCommand(applicationName, CommandParams.empty()
            			.put("instrumented", true)
            			.put("relaunch", noReset));
            } 
        } catch (Exception e) {
            if (!(e instanceof InterruptedException)) {
                ReporterFacade.reportError("Failed to launch the application: " +
                        applicationName, "Recording");
                throw new RuntimeException("Failed to launch the application: " + e.getMessage());
            }
        }
    }
    
	private void launchAppWithCheck(AbstractDevice dev, String applicationName,
			boolean isWeb, String applicationWithUrl, boolean noReset, boolean instrumented) {

		try {
		    if (!(dev instanceof WpUiHandler) && dev.getState() != DeviceStatus.Open){
		        DeviceActions.openAndWait(dev, 10000);
		    }
			if (isWeb) {
					if (applicationWithUrl != null) {
							dev.checkElementState(applicationWithUrl, noReset, true);
					}
			} else if (applicationName != null) {
			    boolean launchApp = false;
			    // In onlyMode the launch command always runs, using the state's instrumented flag.
			    if (ProductConfig.onlyMode){
			    	dev.executeCommand(applicationName, CommandParams.empty()
			    			.put("instrumented", instrumented)
			    			.put("relaunch", noReset));
			    } else {
			        //Launch only if current launched app differ from launched app.
			        if (((AbstractAndroidDevice)dev).waitForLaunch(1000)){
	                    String currentApp = ((AbstractAndroidDevice)dev).getCurrentActivity();
	                    if (currentApp != null && !currentApp.isEmpty()){
	                        launchApp = applicationName.contains(currentApp.split("/")[0]);
	                    }
	                    launchApp = !launchApp || noReset;
	                    
			        } else {
			            launchApp = true;
			        }
			        if (launchApp){
			        	dev.executeCommand(applicationName, CommandParams.empty()
			        			.put("instrumented", true)
			        			.put("relaunch", noReset));
			        }
			    }
			}
			DeviceActions.openAndWait(dev, 10000);
		} catch (Exception e) {
		    if (!(e instanceof InterruptedException)) {
		    	// An InternalException is rethrown as it is and keeps its type, such as a
		    	// user-input error; any other failure is wrapped in a RuntimeException.
		    	if (e instanceof InternalException) {
		    		ReporterFacade.reportError("Failed to launch the application, " + e.getMessage(), "Recording");
		    		throw (InternalException) e;
		    	} else {
		    		ReporterFacade.reportError("Failed to launch the application: " + applicationName, "Recording");
		    		throw new RuntimeException("Failed to launch the application: " + e.getMessage());
		    	}
            }
		}
	}

    public AbstractDevice getCurrentDevice() {
        return currentDevice;
    }

    @Override
	public String getApplicationName() {
        return applicationName;
    }

    /** The web recording text while a browser is recorded, else the application's name. */
    @Override
	public String getStatusLabel() {
        return webRecording ? MessageBundle.getString("startRecording.Web.text") : applicationName;
    }

    /**
     * Rethrows the given throwable without wrapping it, checked or not.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as RuntimeException at each call, so checked
        // exceptions pass without a throws clause; the return type lets callers write throw
        // rethrow(t).
        throw (T) thrown;
    }

}
