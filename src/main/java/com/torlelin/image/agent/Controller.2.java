package com.torlelin.image.agent;

import com.torlelin.config.ProcessChecker;
import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.AdbDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.VideoRecorder;
import com.torlelin.device.screen.ScreenData2;
import com.torlelin.device.screen.ScreenListenerManager;
import com.torlelin.image.ClickPointCache;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.DeviceRegistry;
import com.torlelin.image.ImageSearchService;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.image.agent.wp.WpUiHandler;
import com.torlelin.imagestudio.DialogKey;
import com.torlelin.imagestudio.DialogRegistry;
import com.torlelin.imagestudio.devicelog.LogFileWriter;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.ProjectSettings;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.imagestudio.model.ZoneManager;
import com.torlelin.licenseutil.FeatureLicenseManager;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.monitor.LocalIosDeviceMonitor;
import com.torlelin.image.agent.report.Reporter;
import com.torlelin.utils.GeoLocation;
import com.torlelin.utils.MacOsApps;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ThreadUtils;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, ElementWaiter {
	/**
	 * Evaluated once at class load; the 2 flag appears in shake and location responses only when
	 * report images are enabled.
	 */
	private static final int CHANGE_SCREEN_OPERATION = ProjectModel
			.getInstance().isPostImagesInReportEnabled() ? 2
			: 0;
	private static final Logger log = Logger.getLogger(Controller.class
			.getName());
	public static ControllerUI controllerUI = new NoOpImageListener();
	private int defaultClickDownTime = 100;
	private boolean isDesktop = true;
	private boolean webAutoScroll = true;
	private boolean currentlyVideoRecording = false;
	private ProjectSettings project = null;
	private DeviceGenericInfo deviceGenericInfo = null;
	private Dimension deviceScreenDimension = null;
	private PropertyBatch storedProperties;
	private ImageSearchService zoneController;
	private String appTitle1;
	private String projectBaseDirectory;
	private int appWidth = -1;
	private int appHeight = -1;
	private boolean focused = false;
	private int videoFileIndex = 0;
	private int currentWindowId = -1;
	private Boolean showImageInReport = null;
	private Boolean showImageInReportOnlyWhenError = null;
	private List<Reporter> reporters = null;
	private boolean duringLockDevice = false;

	@Override
	public Map<String, ?> shake() {
		setCommandLogLine(getSt(), "Shake the device");
		try {
			checkStop();

			getUiHandler().shake();
		} catch (Throwable e) {
			getSt().setStatus(false);
			return buildExceptionResponse(e, "Failed to shake the device");
		}
		getSt().setStatus(true);
		// Response flags are combined bitwise: 1 and 4 always, 2 only when report images are
		// enabled.
		return buildResponse(1
				| CHANGE_SCREEN_OPERATION | 4);
	}

	@Override
	public Map<String, ?> setDevice(String device) {
		return setApplicationTitle(device);
	}

	@Override
	public Map<String, ?> setLocation(String lat, String lon) {
		String paranmeters = String.format("Set Location to %s, %s", lat, lon);
		setCommandLogLine(getSt(), paranmeters);
		try {
			GeoLocation r = new GeoLocation(lat, lon);
			getUiHandler().setLocation(r);
			getSt().setStatus(true);
			return buildResponse(1
					| CHANGE_SCREEN_OPERATION | 4);
		} catch (Exception e) {
			getSt().setStatus(false);
			return buildExceptionResponse(null, e.getMessage());		
		}

	}

	public Map<String, ?> clearLocation() {
		setCommandLogLine(getSt(), "Clear Location");
		try {
			getUiHandler().clearLocation();
			getSt().setStatus(true);
			return buildResponse(1
					| CHANGE_SCREEN_OPERATION | 4);
		} catch (Exception e) {
			getSt().setStatus(false);
			return buildExceptionResponse(null, e.getMessage());			
		}
	}

	/**
	 * With forCurrentDevice the recorder of the current device is used after a pause; otherwise
	 * the first registered recorder found among all devices is used. Returns null when none is
	 * found.
	 */
	private String stopVideo(boolean forCurrentDevice) {
		if (forCurrentDevice) {
			DeviceControl uiHandler = getUiHandler();
			VideoRecorder videoCore = (VideoRecorder) (DialogRegistry
					.getInstance()
					.find(((Device) uiHandler).getDeviceInfo().getSerialNumber(),
							DialogKey.VideoCore));
			if (videoCore != null) {
				ThreadUtils.sleep2(((Device) uiHandler).getRotation());
				return videoCore.getVersion();
			}
		} else {
			for (Device dev : DeviceManager.getInstance().getDevices()) {
				VideoRecorder videoCore = (VideoRecorder) (DialogRegistry
						.getInstance().find(dev.getDeviceInfo()
								.getSerialNumber(), DialogKey.VideoCore));
				if (videoCore != null) {
					return videoCore.getVersion();
				}
			}
		}
		return null;
	}


	public Map<String, ?> startVideoRecord() {
		loginfo("Start video recording for: " + appTitle1);
		setCommandLogLine(getSt(), "Start video recording on device: "
				+ appTitle1);
		DeviceControl uiHandler = getUiHandler();
		VideoRecorder videoCore = (VideoRecorder) (DialogRegistry.getInstance()
				.find(((Device) uiHandler).getDeviceInfo().getSerialNumber(),
						DialogKey.VideoCore));
		// A recorder is registered on demand for AbstractDevice handlers and then looked up again;
		// other handlers leave it null and the status is not set.
		if ((videoCore == null) && (uiHandler instanceof AbstractDevice)) {
			((AbstractDevice) uiHandler).registerVideoCore();
			videoCore = (VideoRecorder) (DialogRegistry.getInstance().find(
					((Device) uiHandler).getDeviceInfo().getSerialNumber(),
					DialogKey.VideoCore));
		}

		if (videoCore != null) {
			videoCore.checkFile(null);
			getSt().setStatus(true);
		}
		// Set even when no recorder was found.
		currentlyVideoRecording = true;

		return buildResponse(5);
	}

	/**
	 * Returns null when the file does not exist, the original path when there is no report
	 * directory or the copy fails, and otherwise the new path in the report directory.
	 */
	private String copyVideoFile(String videoPath) {
		// copy video file to report
		File videoFile = new File(videoPath);
		if (videoFile.exists()) {
			if ((reporters != null) && (!reporters.isEmpty())
					&& reporters.get(0).getReportDir() != null) {
				String ext = FilenameUtils
						.getExtension(videoFile.getAbsolutePath());
                // The index grows on each move, giving names such as video_0.mp4 then video_1.mp4
                // within one controller.
                File videoFileNew = new File(reporters.get(0).getReportDir(),
                        "video_" + videoFileIndex++ + "." + ext);
                // Renaming can fail, for example across file systems, so copying is the fallback
                // and the original file is kept.
                if (!videoFile.renameTo(videoFileNew)) {
                    try {
                        FileUtils.copyFile(videoFile, videoFileNew);
                    } catch (IOException e) {
                        log.error("Could not copy video " + videoFile + " into " + videoFileNew, e);
                        return videoPath;
                    }
                }
                return videoFileNew.getAbsolutePath();
			}
			return videoPath;
		}

		return null;
	}

	public Map<String, ?> stopVideoRecord() {
		CommandStatus st = new CommandStatus();
		disableSt();
		loginfo("Stop video recording for: " + appTitle1);
		setCommandLogLine(st, "Stop video recording on device: " + appTitle1);
		currentlyVideoRecording = false;
		String videoPath = stopVideo(true);
		if (videoPath != null) {
			videoPath = copyVideoFile(videoPath);
			st.setStatus(true);
			st.setText(getRelativePath(videoPath));
			addAdditionalHeadlessInfo(st, videoPath);
		} else {
			// An empty path marks that no recording was found; the status is then left at its
			// default.
			videoPath = "";
		}
		// Fixed one-second pause after stopping before the response is built.
		ThreadUtils.sleep2(1000L);
		return buildResponseWithSt(st, 5);
	}

	@Override
	public Map<String, ?> setApplicationTitle(String appName) {
		if (OperatingSystemUtil.isOsx()) {
			bringAppToFrontOnMac();
		}
		CommandStatus st = new CommandStatus();
		disableSt();
		if (duringLockDevice) {
			st.setReport(false);
		}
		Device previousDevice = null;
		// Selecting the device that is already current only reports success; it does not rebind,
		// relock or take a new screenshot.
		if (appName != null && appName.equals(appTitle1)) {
			setCommandLogLine(st, appTitle1 + " already set");
			st.setStatus(true);
			return buildResponseWithSt(st, 5);
		}
		loginfo("Set device to: " + appName);
		// get the previous device id, if available
		String previousAppTitle = appTitle1;
		
		// The previous device stops writing its log before the switch, whether or not the switch
		// then succeeds.
		if (getUiHandler() instanceof Device) {
			previousDevice = (Device) getUiHandler();
			LogFileWriter.stop(previousDevice, "This device is no longer in focus");

			showCommandLogLineOnReleasedDevice(previousDevice);
		}
		Lock lock = null;
		try {
			DeviceControl deviceToSet = DeviceRegistry.getInstance().findDevice(appName);

			// Fails when no device matches the given name
			if(null == deviceToSet) {
				throw new InternalException(null, "Failed to identify device "+appName, InternalException.DEVICE_INTERACTION);
			}
			
			// The monitor is the target device when it is a Device; otherwise it is the previous
			// title string, or the empty literal when there was none, so calls for different
			// devices never block each other here.
			synchronized (deviceToSet instanceof Device ? deviceToSet : previousAppTitle != null ? previousAppTitle : "") {
				if (deviceToSet instanceof Device) {
					Device deviceAgent = (Device) deviceToSet;
					lock = deviceAgent.getDeviceLock();
					ControllerManager.getInstance().bindDevice(this, deviceAgent);
					DeviceManager.startMonitoring(deviceAgent, !(deviceToSet instanceof AbstractIosDevice) || LocalIosDeviceMonitor.isMonitoringEnabled());
					isDesktop = false;
				} else {
					isDesktop = true;
				}
				enforceLicense(deviceToSet);

				// The title is assigned before getAppTitle is checked, so a failed check is undone
				// by the catch block restoring previousAppTitle.
				appTitle1 = appName;

				if (null == getAppTitle()) {
					throw new InternalException(null, "The device: " + appName + " is not connected!",
							InternalException.DEVICE_INTERACTION);
				}
				setCommandLogLine(st, "Set device to: " + appName);
				if (reporters != null) {
					for (Reporter r : reporters)
						r.setApplicationTitle(appTitle1);
				}
				// Forces the window to be looked up again for the newly selected device.
				currentWindowId = -1;
				if (deviceToSet instanceof Device) {
					Device device = (Device) deviceToSet;
					handleUnstableDevice(device);

					if (device.getState() == DeviceStatus.Open) {
						SwingUtilities.invokeLater(new DeviceBringToFront(this, device));
					}
				}

				zoneController.setDevice(deviceToSet);
				st.setErrorMessage(null);
				st.setException(null);
				WpUiHandler wpHandler = null;
				if (getAppTitle() != null && getAppTitle().startsWith("wp:")) {
					wpHandler = (WpUiHandler) getUiHandler();
					if (!wpHandler.hasDevice()) {
						throw new InternalException(null, "Failed to identify device "+appName, InternalException.DEVICE_INTERACTION);
					}
					if (wpHandler.isDeviceActive()) {
						WPDeviceManager.getInstance().findWp8Device(wpHandler);
						winActivate(st);
					} else {
						wpHandler.reset();
						if (wpHandler.isDeviceActive()) {
							winActivate(st);
						}

					}
					st.setStatus(true);
				} else {
					winActivate(st);
					Rectangle r = null;
					if (getAppTitle() != null
							&& !getAppTitle().equals("desktop")) {
						try {
							r = getUiHandler().getWindowRectangle(getAppTitle());
						} catch (Exception e) {
							r = new Rectangle();
							log.info("No bridge bridge was found on the device next command should be launch - task:...");
						}
					} else {
						Dimension screen = Toolkit.getDefaultToolkit()
								.getScreenSize();
						r = new Rectangle(0, 0, screen.width, screen.height);
					}
					// An empty window rectangle counts as failure for every device type except
					// IOS_APP, which may report no window size.
					if (r.width == 0 && r.height == 0
							&& getUiHandler().getDeviceType() != DeviceType.IOS_APP) {
						if (DeviceManager.getInstance().getDevices().size() < 1) {
							throw new InternalException(null, "No device is associated with the project", InternalException.DEVICE_INTERACTION);
						} else {
							throw new InternalException(null, "Failed to identify device " + appName, InternalException.DEVICE_INTERACTION);
						}
					}
					log.info("SetApplicationTitle, win size:" + r);
					if (!setWindowPosition(r)) {
						st.setStatus(false);
						st.setErrorMessage("Failed to find window with title: "
								+ appName);
					} else {
						st.setStatus(true);
					}
					// IOS_APP suppresses the window-position error, so its status alone tells
					// whether positioning worked.
					if (getUiHandler().getDeviceType() == DeviceType.IOS_APP) {
						st.setErrorMessage(null);
						st.setException(null);
					}
				}

				// Cleared first so a device that yields no screenshot, or a wp device, keeps no
				// stale dimension from the previous device.
				deviceScreenDimension = null;
				if (getUiHandler() instanceof Device) {
					deviceGenericInfo = DeviceInfoCache.getInstance()
							.getOrCreateDeviceInfo((Device) getUiHandler());
					st.setText(deviceGenericInfo.toString());

					if (!getAppTitle().startsWith("wp:")) {
						// Android devices are woken before the screenshot so the captured frame is
						// not of a dark screen.
						if (getUiHandler().getDeviceType() == DeviceType.ANDROID) {
							((AdbDevice) getUiHandler()).getScreenInjector()
							.setScreenOn(false);

							getUiHandler().executeCommand("{WAKE}", null, -1,
									false, 0, 0);
						}
						st.setScreenshotOnce(getScreen(true));
						if (st.getScreenshot() != null) {
							deviceScreenDimension = new Dimension(st
									.getScreenshot().getWidth(), st
									.getScreenshot().getHeight());
						}

					}
				}
				// The device lock is released inside the synchronized block on success and then
				// nulled so the finally clause does not unlock it a second time.
				if (lock != null) {
					lock.unlock();
					lock = null;
				}
				
				return buildResponseWithSt(st, 5);
			}
		} catch (DeviceNeedsRecoveryException e) {
			throw e;
		} catch (Throwable e) {
			appWidth = -1;
			appHeight = -1;

			setCommandLogLine(st, "Set application title to: " + appName);
			st.setStatus(false);
			st.setException(e);	
			st.setErrorMessage("Failed to set device to: " + appName +", " + e.getMessage());

            // On failure, a device already bound under the new title is released unless this
            // controller owns it by serial, and the previous title is restored afterwards.
            if(appTitle1 != null && DeviceManager.getInstance().findDeviceBySerial(appTitle1) != null
                    && DeviceManager.getInstance().findDeviceBySerial(appTitle1) instanceof Device) {
                if(!ownsDeviceBySN(DeviceManager.getInstance().findDeviceBySerial(appTitle1).getDeviceInfo().getSerialNumber())) {
                    DeviceFinder.getInstance().releaseDevice(appTitle1, false, false);
                }
            }

            appTitle1 = previousAppTitle;
            return buildExceptionResponseWithSt(st, e, "Failed to set device to " + appName);
        } finally {
			// Reached only when an exception left the lock held; after a normal return it is
			// already null.
			if (lock != null) {
				lock.unlock();
			}
		}
	}

	/**
	 * Resetting may request recovery; Reboot waits up to five minutes, RestartAutomation unlocks
	 * the device, and any other suggestion is ignored.
	 */
	private void handleUnstableDevice(Device device) {
		try {
			device.resetDevice();
		} catch (DeviceNeedsRecoveryException e) {

			switch (e.suggestedRecoveryMethod) {

			case Reboot:
				log.warn(
						"Following DeviceNeedsRecoveryException suggestion to Reboot the device.",
						e);
				device.rebootDevice(TimeUnit.MINUTES.toMillis(5));

				break;

			case RestartAutomation:
				log.warn("Restarting UI automation service on the device.", e);
				device.unlockDevice();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Device types without a listed license feature, such as desktop, pass without a check.
	 */
	private void enforceLicense(DeviceControl device) {
		String user = getClientId();

		switch (device.getDeviceType()) {
		case ANDROID:
			if (!FeatureLicenseManager.getInstance().canUseFeature(
					LicenseFeature.ANDROID, user)) {
				// error condition - abort
				throw new InternalException(null,
						"License for Android device could not be obtained.",
						InternalException.USER_INPUT_ERROR);
			}
			break;
		case IOS_APP:
		case IOS:
			if (!FeatureLicenseManager.getInstance().canUseFeature(
					LicenseFeature.IPHONE, user)) {
				// error condition - abort
				throw new InternalException(null,
						"License for iOS device could not be obtained.",
						InternalException.USER_INPUT_ERROR);
			}
			break;
		case BB:
			if (!FeatureLicenseManager.getInstance().canUseFeature(
					LicenseFeature.BLACKBERRY, user)) {
				// error condition - abort
				throw new InternalException(null,
						"License for Blackberry device could not be obtained.",
						InternalException.USER_INPUT_ERROR);
			}
			break;
		case WP8:
			if (!FeatureLicenseManager.getInstance().canUseFeature(
					LicenseFeature.WINDOWS_PHONE, user)) {
				// error condition - abort
				throw new InternalException(null,
						"License for Windows Phone device could not be obtained.",
						InternalException.USER_INPUT_ERROR);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Brings the application to the front on Mac OS, unless disabled in the
	 * configuration or the application is already the frontmost one.
	 */
	protected void bringAppToFrontOnMac(){
		boolean str = StudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.MAC_TOFRONT_DISABLE);

		// The application is reopened only when the setting is off and it is not already
		// frontmost.
		if (str == false && !MacOsApps.isFrontmostAppMatch(ProductConfig.pname)) {
			String path = "./" + ProcessChecker.getDefaultAppExecutableName();
			MacOsApps.openPath(path);
		}
	}

	@Override
	public Map<String, ?> openDevice() {
		loginfo("Open device: " + getAppTitle());
		try {
			checkStop();
			setCommandLogLine(getSt(), "Open device: " + getAppTitle());
            DeviceControl deviceByTitle = DeviceRegistry.getInstance().findDevice(getAppTitle());
            deviceByTitle.openDevice();
            String desc = DeviceRegistry.getInstance().findDevice(getAppTitle()).toString();
            // A one-element array lets the listener report the first frame back to this thread.
            boolean[] ok = new boolean[] {false};
            String key = "Open Device " + desc;
            ScreenListenerManager.INSTANCE.addListener(getUiHandler(), key, new ScreenDataListener(this, ok));
			long startTime = System.currentTimeMillis();
			long timeout = 40 * 1000;
			// Polls every 300 ms and gives up after 40 seconds, still reporting success; the
			// listener is removed in both cases.
			while (!ok[0]) {
				ThreadUtils.sleep2(300L);
				if (System.currentTimeMillis() - startTime > timeout) {
					log.warn("Could not get first image from device after open. Timeout: " + timeout);
					break;
				}
			}
            ScreenListenerManager.INSTANCE.removeListener(getUiHandler(), key);
			getSt().setErrorMessage(null);
			getSt().setStatus(true);
			return buildResponse(5);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to open device: "
					+ getAppTitle());
		}
	}

	@Override
	public Map<String, ?> closeDevice() {
		loginfo("Close device: " + getAppTitle());
		try {
			checkStop();
			setCommandLogLine(getSt(), "Close device: " + getAppTitle());
			// The screenshot and stored property group are taken before closing, while the device
			// is still reachable.
			getSt().setScreenshotOnce(getScreen(true));
			if (getUiHandler() instanceof Device) {
				String devId = ((Device) getUiHandler()).getDeviceInfo().getSerialNumber();
				if (devId != null) {
					storedProperties.applyGroup(devId);
				}
			}
			getSt().setErrorMessage(null);
			getSt().setStatus(true);
			
			// The response is built before the device is closed so it reflects the state before
			// closing.
			Map<String, ?> response = buildResponse(5);
			
			DeviceRegistry.getInstance().findDevice(getAppTitle()).closeDevice();
			ThreadUtils.sleep2(1000L);
			
			return response;
		} catch (Throwable e) {
			getSt().setStatus(false);
			return buildExceptionResponse(e, "Failed to close device: "
					+ getAppTitle());
		}
	}

	public Map<String, ?> closeDeviceReflection() {
		checkStop();
		setCommandLogLine(getSt(), "Close device reflection: " + getAppTitle());
		getSt().setStatus(true);
		getUiHandler().closeBridge();
		return buildResponse(5);
	}

	/**
	 * Maps a path on the client side to a path on the local machine.
	 */
	public Map<String, Object> setRemoteFileMapping(String relativeClient,
			String relativeMachine) {
		try {
			addExternalClientToLocalMachineMapping(relativeClient,
					relativeMachine, false);
			getSt().setStatus(true);
			getSt().setFound(true);
			return buildResponse(5);
		} catch (Exception e) {
			return buildExceptionResponse(e, e.getMessage());
		}
	}

	@Override
	public Map<String, ?> setProjectBaseDirectory(String projPath) {
		CommandStatus st = new CommandStatus();

		try {
			focused = false;
			disableSt();
			dropWithStat(st);
			if (reporters != null) {
				for (Reporter r : reporters) {
					r.setProjectPath(projPath);
				}
			}
			// Reporters receive the client path as given; only the controller keeps the mapped
			// local path.
			projPath = getLocalPathFromClientPath(projPath);
			projectBaseDirectory = projPath;
			st.setStatus(true);
			File projDir = new File(projPath);
			// Reuses the open project and the shared zone manager when the directory matches;
			// otherwise the project is loaded from disk with its own zone manager.
			if (projDir.equals(ProjectModel.getInstance().getProject()
					.getBaseDirectory())) {
				project = ProjectModel.getInstance().getProject();
				zoneController = new ImageSearchService(ZoneManager.getInstance());
			} else {
				project = Project.load(projDir);
				zoneController = new ImageSearchService(ZoneManager.create(project, false));
			}

			ClickPointCache.getInstance().setProjectDir(project.getBaseDirectory());
			String clickDownTime = project.getProperty("default.down.time");
			String lang = project.getProperty("language");
			Map<String, ?> languageResponse = setLanguage(lang);
			if (languageResponse.get("errorMessage") != null) {
				logwarn(languageResponse.get("errorMessage"));
			}
			// A click down time that does not parse is ignored and the previous value, 100 ms by
			// default, is kept.
			if (clickDownTime != null) {
				try {
					defaultClickDownTime = Integer.parseInt(clickDownTime);
				} catch (Exception e) {
				}
			}

			st.setStatus(true);
			st.setReport(false);
			webAutoScroll = true;

			setCommandLogLine(st, "Project base directory set to: "
					+ projectBaseDirectory);

			if (isShowImageInReportOnlyWhenError()) {
				setShowPassImageInReportInt(true, st);
			}
            // Only the log line and status are returned here, not a full response.
            HashMap<String, Object> propertiesMap = new HashMap<String, Object>();
            propertiesMap.put("logLine", st.getLogLine());
            propertiesMap.put("status", st.isStatus());
            return propertiesMap;
        } catch (Throwable e) {
			return buildExceptionResponseWithSt(st, e,
					"Failed to set project base directory to: " + projPath);
		}
	}

	@Override
	public Map<String, ?> capture(String name) {
		// Report image flags are forced on for this capture and restored in the finally clause.
		int oldScreenQuality = 0;
		Boolean oldShowImageInReport = showImageInReport;
		Boolean oldShowImageInReportOnlyWhenError = showImageInReportOnlyWhenError;
		boolean needChangeBack = false;
		DeviceControl uiHandler = null;
		disableSt();
		CommandStatus st = new CommandStatus();

		try {
			showImageInReport = true;
			showImageInReportOnlyWhenError = true;

			String prefix = "Capture with dump";
			setCommandLogLine(st, name);
			uiHandler = getUiHandler();
			if (uiHandler instanceof Device) {
				int newScreenQuality = ((Device) getUiHandler()).getHeight2();
				oldScreenQuality = ((Device) getUiHandler()).getDpi();
				// Screen quality is raised only when the new value exceeds the current one, and
				// then restored afterwards.
				if (oldScreenQuality < newScreenQuality) {
					uiHandler.setScreenQuality(newScreenQuality);
					needChangeBack = true;
					ThreadUtils.sleep2(((Device) getUiHandler()).getRotation());
				}

				st.setScreenshotOnce(getScreen(false));

                // A name starting with the capture-with-dump prefix replaces the device screenshot
                // with an image captured by the UI.
                if (name.startsWith(prefix)) {
					DeviceControl dc = st.getScreenshot().getDevice();
					BufferedImage image = controllerUI.captureImage(dc);
					st.setScreenshot(new ScreenData2(image, -1, dc));
				}
			
            }
            st.setStatus(true);
            // Only the End Test capture stays updatable.
            if (!"End Test".equals(name)) {
				st.setUpdatable(false);
			}
			return respondForCapture(st);
		} catch (Exception e) {

			// For End Test, a device interaction failure still counts as success, so a lost device
			// does not fail the end of the test.
			if ("End Test".equals(name) && e instanceof InternalException) {
				InternalException ie = (InternalException) e;
                if (InternalException.DEVICE_INTERACTION.equalsIgnoreCase(ie.getCauseId())) {
					st.setStatus(true);
				}
				return respondForCapture(st);
			} else {
				st.setStatus(false);

				return buildExceptionResponseWithSt(st, e, "Capture Failed");
			}
		} finally {
			showImageInReport = oldShowImageInReport;
			showImageInReportOnlyWhenError = oldShowImageInReportOnlyWhenError;
			try {
				if (needChangeBack) {
					uiHandler.setScreenQuality(oldScreenQuality);
				}
			} catch (Exception e) {
				log.warn("Cannot set screen quality back", e);
			}
		}
	}
}
