package com.torlelin.image.agent;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceType;
import com.torlelin.device.screen.Screen;
import com.torlelin.device.screen.ScreenData2;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.DeviceControlFactory;
import com.torlelin.image.WindowsDesktopDevice;
import com.torlelin.image.agent.report.PropertiesReport;
import com.torlelin.image.agent.report.ReportSession;
import com.torlelin.image.agent.report.Reporter;
import com.torlelin.image.agent.report.ReporterRegistry;
import com.torlelin.imagestudio.devicelog.LogFileWriter;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.imagestudio.commands.Parameter2;
import com.torlelin.licenseutil.FeatureLicenseManager;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.monitor.energy.EnergyRecorder;
import com.torlelin.config.ProductConfig;
import com.torlelin.report.model.TransactionTracker;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.ThreadUtils;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, ElementWaiter {

	private static final Logger log = Logger.getLogger(Controller.class.getName());
	static AtomicInteger imageWritingTasks = new AtomicInteger(0);

	public static ControllerUI controllerUI = new NoOpImageListener();

	private boolean isDesktop = true;

	private boolean inRecovery = false;

	private boolean clientReleased = false;

	private boolean currentlyVideoRecording = false;

	private String clientID = null;

	private PropertyBatch storedProperties;

	private Date monitorStartTime = null;

	private String appTitle1;

	private int appX = -1;

	private int appY = -1;

	private int appWidth = -1;
	private int appHeight = -1;

	private boolean focused = false;

	private File controllerRunDataDir = null;

	private int currentWindowId = -1;

	// Application wait timeout
	private Integer opsTimeout = 10000;

	private ReportSession reportCollector;

	private TransactionTracker mTxManager = new TransactionTracker();

	private Boolean showImageInReportOnlyWhenError = null;

	private Boolean OverrideTestResult = null;

	private List<Reporter> reporters = null;

	private List<Parameter2> currentCommandParams = null;

	Set<String> monitoredApplications = null;

	private Set<String> everBoundDevicesSN = new HashSet<String>();

	private LinkedHashMap<String, XPathListener> xpathListeners = new LinkedHashMap<>();

	// mapping of device serial number to energy monitoring data
	private Map<String, EnergyRecorder> energyMonitoringData = new HashMap<>();

	private PropertiesReport dataCollectionReporter = null;

	private Map<String, Object> desiredCapabilities = null;

	public ManagerReporter managerHelper = new ManagerReporter();

	private ConcurrentHashMap<String, Long> activeDevicesSN = new ConcurrentHashMap<>();

	private void addMetaDataToResult(CommandStatus st, HashMap<String, Object> response)
	{
		response.put("time", (int) (System.currentTimeMillis() - st.getStartTime()));
		response.put("scenarioIndex", controllerUI.getScriptIndex() + 1);
		response.put("status", st.isStatus());
	}

	private void addPositionStatesToResult(CommandStatus st, HashMap<String, Object> response)
	{
		if (st.getElementLocation() != null)
		{
			response.put("position", getPointString(st.getElementLocation().getPosition()));

			if (st.getElementLocation().getCenter() != null)
			{
				response.put("center", getPointString(st.getElementLocation().getCenter()));
				response.put("centerWinRelative", getPointString(getCenterPoint(st)));
			}

			if (st.getElementLocation().getClickPoint() != null)
				response.put("click", getPointString(st.getElementLocation().getClickPoint()));

			// screenshot image assignment
			if (st.getElementLocation().getScreenshot() != null)
			{
				if (hasPreScreenImage(st))
					st.getScreenshot().getImage().flush();
				st.setScreenshot(st.getElementLocation().getScreenshot());
			}

			response.put("color", st.getElementLocation().getColor());
			response.put("bcolor", st.getElementLocation().getBackgroundColor());
			if (st.getElementLocation().getColorName() != null)
				response.put("color.name", st.getElementLocation().getColorName());
			if (st.getElementLocation().getBackgroundColorName() != null)
				response.put("bcolor.name", st.getElementLocation().getBackgroundColorName());
			if (st.getElementLocation().getFont() != null)
				response.put("font", st.getElementLocation().getFont());
			response.put("width", st.getElementLocation().getWidth());
			response.put("height", st.getElementLocation().getHeight());
			response.put("font.size", st.getElementLocation().getFontSize());
		}
	}

	private Point getCenterPoint(CommandStatus st)
	{
		return new Point(st.getElementLocation().getCenter().x - appX, st.getElementLocation().getCenter().y - appY);
	}

	private static boolean hasIdentificationFailed(CommandStatus st)
	{
		if (st.isElementNotFound())
			return true;
		if (st.getException() instanceof InternalException)
		{
			InternalException exp = (InternalException) st.getException();
			if (InternalException.ELEMENT_IDENTIFICATION.equals(exp.getCauseId()))
				return true;
		}
		return false;
	}

	/**
	 * set the test status
	 * 
	 * @param status
	 * @param message
	 *        a human readable message stating the reason for the test status.
	 *        It is set as the step text, and also as the error message when
	 *        the status is failed.
	 */
	public Map<String, ?> setTestStatus(boolean status, String message)
	{
		OverrideTestResult = status;
		Map<String, Object> retVal = null;
		getSt().setStatus(status);
		if (message != null && !message.isEmpty())
		{
			getSt().setText(message);
			if (!status)
				getSt().setErrorMessage(message);
		}

		setCommandLogLine(getSt(), "Set test status: " + (status ? " Passed " : "Failed"));
		try
		{
			retVal = new HashMap<String, Object>(buildResponse(1));
			retVal.put("status", true);
		}
		catch (Exception ex)
		{
			return buildExceptionResponse(ex, "add response failed");
		}
		return retVal;
	}

	@Override
	public Map<String, ?> report(String message, boolean pass)
	{
		return report(null, message, pass, null);
	}

	public Map<String, ?> report(String imagePath, String message, boolean pass)
	{
		return report(imagePath, message, pass, null);
	}

	@Override
	@CommandAnnotation
	public Map<String, ?> reportWithResult(String message, boolean pass, String resultText,
			List<Parameter2> parameters)
	{
		currentCommandParams = parameters;
		return report(null, message, pass, resultText);
	}

	/**
	 * add a report step, optionally with a custom screen shot
	 * 
	 * @param imagePath
	 *        image path or URL of the screenshot, may be null
	 * @param message
	 *        the step message
	 * @param pass
	 *        the step status
	 * @param resultText
	 *        optional text set as the step text
	 */
	public Map<String, ?> report(String imagePath, String message, boolean pass, String resultText)
	{
		String errorMsg = null;
		if (imagePath != null)
		{
			getSt().setScreenshotOnce((Screen) null);
			if (CommonFuncs.startsWithAny(imagePath, new String[] { "file://", "http://", "https://" }))
			{
				try
				{
					BufferedImage image = ImageIO.read(new URL(imagePath));
					getSt().setScreenshotOnce(new ScreenData2(image, 0, null, imagePath));
				}
				catch (Throwable e)
				{
					errorMsg = "Failed to parse '" + imagePath + "' as a valid URL";
					log.error(errorMsg, e);
				}
			}
			else
			{
				try
				{
					BufferedImage image = ImageIO.read(new File(imagePath));
					getSt().setScreenshotOnce(new ScreenData2(image, 0, null, imagePath));
				}
				catch (Throwable e)
				{
					errorMsg = "Failed to locate image in path: '" + imagePath + "'";
					log.error(errorMsg, e);
				}
			}
		}
		getSt().setStatus(pass);
		if (resultText != null)
			getSt().setText(resultText);
		message = errorMsg == null ? message : "(" + errorMsg + ") " + message;
		setCommandLogLine(getSt(), message);

		Map<String, Object> retVal = null;
		try
		{
			retVal = new HashMap<String, Object>(buildResponse(5));
			retVal.put("status", true);
		}
		catch (Exception ex)
		{
			return buildExceptionResponse(ex, "add response failed");
		}
		return retVal;
	}

	private void waitForImagesToSave()
	{
		long timeoutLimit = 8000L;
		long lastFire = System.currentTimeMillis();
		boolean doItAgain = true;
		int lastJobsCount = imageWritingTasks.get();
		log.debug("Starting to wait for image files to be writen to disk.");
		// keep waiting as long as the writing tasks make progress
		while (doItAgain)
		{
			while ((imageWritingTasks.get() > 0) && ((System.currentTimeMillis() - lastFire) < timeoutLimit))
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
			if (imageWritingTasks.get() > 0)
				log.debug("Waited for " + (timeoutLimit / 1000) + " sec");
			else
				log.debug("All tasks ended!");
			lastFire = System.currentTimeMillis();
			int newJobsCount = imageWritingTasks.get();
			doItAgain = ((newJobsCount > 0) && lastJobsCount > newJobsCount);
			lastJobsCount = newJobsCount;
		}
	}

	public Map<String, ?> generateReport()
	{
		return generateReport(true);
	}

	/**
	 * See {@link Controller#generateReport} ('End Test' operation) See
	 * {@link ControllerInterface#generateReport(boolean)}
	 */
	@Override
	public Map<String, ?> generateReport(boolean releaseDriverFiles)
	{
		return (generateReport(releaseDriverFiles, null));
	}

	public Map<String, ?> generateReport(boolean releaseDriverFiles, String labInfo)
	{
		if (reporters == null)
			return new HashMap<String, Object>();
		disableSt();
		CommandStatus st = new CommandStatus();
		getMonitorsData();
		if (currentlyVideoRecording)
			stopVideoRecord();
		try
		{
			st.setText(null);
			inRecovery = false;
			xpathListeners = new LinkedHashMap<String, XPathListener>();
			if (isShowImageInReport() && (showImageInReportOnlyWhenError != null) && (showImageInReportOnlyWhenError))
				capture("End Test");
			else
			{
				overwriteCommandLogLine(st, "End Test");
				st.setStatus(true);
				buildResponseWithSt(st, 5);
			}
			waitForImagesToSave();
		}
		catch (Exception e1)
		{
			log.warn("Cannot capture image for End Test step", e1);
		}
		if (isShowImageInReportOnlyWhenError())
			setShowPassImageInReportInt(true, st);
		mTxManager.saveAll(ReportSession.getBaseDirectory());
		String path = null;
		String outputPath = null;
		String logPath = null;
		double testTime = -1;
		long testStartTime = 0L;
		// retrieve all reporters and generate a report each, while
		// updating the results report
		if (reporters != null)
		{
			final String reportersTypesPrefix = "REPORTER_TYPES=";
			List<Class<?>> filterList = new LinkedList<Class<?>>();
			try
			{
				if (labInfo != null && labInfo.startsWith(reportersTypesPrefix))
				{
					final String[] arr = labInfo.split(reportersTypesPrefix)[1].split(",");
					labInfo = null;
					final Map<String, Class<?>> reporterMap = ReporterRegistry.getInstance().getReporterTypes();
					for (final String str : arr)
					{
						if (!reporterMap.containsKey(str))
							log.error("No such reporter type: " + str);
						else
							filterList.add(reporterMap.get(str));
					}
				}
			}
			catch (Exception e)
			{
				log.error("Failed to obtain requested reporter types", e);
			}
			for (Reporter reporter : reporters)
			{
				if (!filterList.isEmpty() && !filterList.contains(reporter.getClass()))
					continue;
				convertToAbsolutePath(reporter);
				if (OverrideTestResult != null)
					reporter.setStatus(OverrideTestResult);
				path = reporter.generateReport();
				outputPath = reporter.getOutputPath();
				logPath = reporter.getLogPath();

				// the last known total time is kept, and the first known
				// start time

				double _testTime = reporter.getTotalTime();
				if (_testTime != -1)
					testTime = _testTime;
				if (testStartTime == 0L && reporter.getStartTime() > 0)
					testStartTime = reporter.getStartTime();
			}

			// store information about the report paths and result

			reportCollector.stopReport(outputPath, logPath, testTime, OverrideTestResult);
			reporters = null;
			controllerUI.onExecutionEnded();
		}
		boolean manager = false;
		if (ProductConfig.macGridMode)
		{
			if (managerHelper.reportToManager(path, dataCollectionReporter, desiredCapabilities, st, reportCollector.getCurrentRecord().status, testTime, testStartTime))
			{
				manager = true;
				path = null; // the report path is not returned in manager mode
			}
		}
		boolean fileCheck = true;
		if (!StringUtils.isEmpty(labInfo))
		{
			fileCheck = false;
			File labFile = new File(labInfo);
			if (!labFile.isFile())
			{
				st.setStatus(false);
				st.setErrorMessage("Failed to Update/Create external tool entity: please provide a full path to .properties file");
			}
			else
			{
				try
				{
					String reparationLeftText = controllerUI.updateEntityFromPropFile(labFile, path);
					st.setStatus(true);
					if (!manager)
						st.setText(reparationLeftText);
				}
				catch (InternalException e)
				{
					st.setStatus(false);
					st.setException(e);
					st.setErrorMessage("Failed to Update/Create external tool entity: " + e.getMessage());
				}
				catch (Exception e)
				{
					st.setStatus(false);
					st.setException(new InternalException(e, "Failed to Update/Create external tool entity",
							InternalException.OPERATION_FAILURE));
					st.setErrorMessage("Failed to Update/Create external tool entity: " + e.getMessage());
				}
			}
		}
		else
		{
			st.setStatus(true);
			if (path == null)
				path = "";
			if (!manager)
			{
				st.setText(getClientPathFromLocalPath(path));
				addAdditionalHeadlessInfo(st, path, true);
			}
		}
		resetMonitoringData();

		if (releaseDriverFiles)
			releaseController();
		else
			deleteImageResources();
		loginfo("End Test");
		if (fileCheck && st.getText() != null && !st.getText().isEmpty())
		{
			try
			{
				if (!ProductConfig.macGridMode && !new File(st.getText()).exists())
					st.setStatus(false);
			}
			catch (Exception e1)
			{
				log.warn("the report folder path- " + getSt().getText() + " is not exist", e1);
			}
		}
		return buildResponseWithSt(st, 1);
	}

	/**
	 * Release a client and its resources. See {@link ControllerInterface}.
	 */
	@Override
	public Map<String, ?> releaseClient()
	{
		releaseController();
		getSt().setStatus(true);
		setCommandLogLine(getSt(), "releaseClient");

		return buildResponse(1);
	}

	@Override
	public void releaseController()
	{
		log.info("Releasing controller clientId: " + clientID);
		releaseDevices();
		clientReleased = true;
		ControllerManager.getInstance().removeController(this);
		FeatureLicenseManager.getInstance().releaseClient(clientID);
		deleteImageResources();
	}

	private void releaseDevices()
	{
		try
		{
			releaseDevices(false, false);
		}
		catch (Exception e)
		{
			log.error("Error during releaseDevices()", e);
		}
		activeDevicesSN.clear();
	}

	private void releaseDevices(boolean keepReserved, boolean unlock)
	{
		stopVideo(false);
		Set<Device> devices = new HashSet<Device>();
		synchronized (activeDevicesSN)
		{
			for (Device device : DeviceManager.getInstance().getDevices())
			{
				final String snString = device.getDeviceInfo().getSerialNumber();
				if (snString == null)
				{
					continue;
				}
				if (ownsDeviceBySN(snString))
				{
					devices.add(device);
				}
				else
				{
					// a device once bound by this controller is released only if
					// it is still associated with this controller
					if (everBoundDevicesSN.contains(snString) && ControllerManager.getInstance().findControllerForDevice(snString) == this)
					{
						devices.add(device);
					}
				}
			}
			for (Device device : devices)
			{
				try
				{
					device.prepareForRelease();
					if (device.isVisible2() && device.isPlayingAudio())
					{
						device.stopAudioPlay();
					}
					if (device.isVisible2() && device.isRecordingAudio())
					{
						device.getAudioFile();
					}
					try
					{
						if (device.isTouchDown())
							device.touchUp();
					}
					catch (Exception e)
					{
						log.warn("Failed to touch up while releasing Device.", e);
					}
					storedProperties.applyGroup(device.getDeviceInfo().getSerialNumber());
					String serialToUnbind = DeviceFinder.getInstance().releaseDevice(device.getDeviceInfo().getName(), keepReserved, unlock);
					DeviceManager.stopMonitoring(device);
					EnergyRecorder monitorRecorder = energyMonitoringData.get(device.getDeviceInfo().getSerialNumber());
					if (null != monitorRecorder)
					{
						monitorRecorder.stopAll();
					}
					LogFileWriter.stop(device, "Device has been released");
					if (serialToUnbind != null)
						unbindDeviceBySN(serialToUnbind);
				}
				catch (Exception e)
				{
					log.error("Cannot release device: " + device.getDeviceInfo().getName(), e);
				}
			}
			everBoundDevicesSN.clear();
		}
	}

	/**
	 * Util to delete all the image driver resources
	 */
	private void deleteImageResources()
	{
		try
		{
			if (controllerRunDataDir != null && controllerRunDataDir.exists() && controllerRunDataDir.getName().toLowerCase().startsWith("clientid"))
				FileUtils.deleteDirectory(controllerRunDataDir);
		}
		catch (IOException e)
		{
			// retry once after a short pause
			ThreadUtils.sleep(200L);
			try
			{
				FileUtils.deleteDirectory(controllerRunDataDir);
				controllerRunDataDir.delete();
			}
			catch (IOException ex)
			{
				log.warn("Cannot remove rundata dir", ex);
			}
		}
	}

	private void getMonitorsData()
	{
		StudioConfiguration config = ((StudioConfiguration) AppConfiguration.getInstance());
		if ((config != null) && config.getBooleanProperty(ProjectProperty.MONITORING_DISABLE))
		{
			return;
		}
		if (reporters != null && reporters.get(0) != null && reporters.get(0).getReportFile() != null)
		{
			getMonitorsData(reporters.get(0).getReportFile() + File.separator + "monitor.csv", false);
		}
	}

	/**
	 * Gets the device monitors data. Exported into csv format
	 */
	@Override
	public Map<String, ?> getMonitorsData(String path)
	{
		return getMonitorsData(path, true);
	}

	public Map<String, ?> getMonitorsData(String path, boolean createOutput)
	{
		disableSt();
		CommandStatus st = new CommandStatus();
		StringBuffer allData = new StringBuffer();
		synchronized (activeDevicesSN)
		{
			for (Device device : DeviceManager.getInstance().getDevices())
			{
				if (device.getDeviceInfo() == null || (device.getDeviceInfo().getSerialNumber() == null))
					log.warn("Unable to get monitor data for device: " + device.getDeviceInfo());
				else if (ownsDeviceBySN(device.getDeviceInfo().getSerialNumber()))
				{
					// Get data for device:
					String deviceData;
					String serialNumber = device.getDeviceInfo().getSerialNumber();
					DeviceMonitor monitor = DeviceMonitorManager.getInstance().getMonitor(serialNumber);
					List<String> monitoredAppsCopy = new ArrayList<>();
					for (String monitoredApp : monitoredApplications)
					{
						monitoredAppsCopy.add(monitoredApp);
					}
					deviceData = monitor.exportCsv(monitorStartTime, monitoredAppsCopy);
					if ((deviceData != null) && !deviceData.trim().isEmpty())
					{
						allData.append(device.getDeviceInfo().getName());
						allData.append(",\n");
						allData.append(deviceData);
					}
					EnergyRecorder energyRecorder = energyMonitoringData.get(serialNumber);
					if (null != energyRecorder)
					{
						allData.append(energyRecorder.getCsvContents());
					}
				}
			}
		}
		Map<String, Object> retVal = null;
		if (createOutput)
		{
			setCommandLogLine(st, "Collect monitors information");
			st.setStatus(true);
			retVal = buildResponseWithSt(st, 5);
			retVal.put("text", allData.toString());
		}
		try
		{
			if (path != null && !path.isEmpty())
				FileUtils.writeStringToFile(new File(path), allData.toString());
		}
		catch (Exception ex)
		{
			log.warn("Failed to write to path: " + path, ex);
		}

		return retVal;
	}

	private boolean setWindowPosition(Rectangle rect)
	{
		if (rect == null)
		{
			loginfo("Windows position is NULL");
			return (false);
		}

		if (getUiHandler() == WindowsDesktopDevice.getInstance())
			rect = WindowsDesktopDevice.clampToScreen(rect);

		if ((appX != rect.x) || (appY != rect.y) || (appWidth != rect.width) || (appHeight != rect.height))
		{
			appX = rect.x;
			appY = rect.y;
			appWidth = rect.width;
			appHeight = rect.height;
		}

		return (true);
	}

	private Rectangle getWindow()
	{
		// an empty window at the origin means the application wasn't identified
		if ((appX == 0) && (appY == 0) && (appWidth == 0) && (appHeight == 0))
			throw new InternalError(getAppTitle() + " wasn't identified");

		return new Rectangle(appX, appY, appWidth, appHeight);
	}

	public Map<String, ?> setWindowSize(int width, int height)
	{
		try
		{
			setCommandLogLine(getSt(), "Set " + getAppTitle() + " window size to width: " + width + ", height: " + height);
			Rectangle rect = getUiHandler().getWindowRectangle(getAppTitle(), currentWindowId);
			rect.width = width;
			rect.height = height;
			rect = WindowsDesktopDevice.clampToScreen(rect);
			getUiHandler().setWindowBounds(getAppTitle(), rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
			setWindowPosition(rect);
			getSt().setScreenshotOnce(getScreen(true));
			getSt().setStatus(true);
			return buildResponse(5);
		}
		catch (Throwable cause)
		{
			return buildExceptionResponse(cause, "Failed to set window size");
		}
	}

	// Will be called when need to set focus to the app
	private boolean winActivate(CommandStatus st)
	{
		focused = true;

		if ((getAppTitle() == null) || getAppTitle().equals("desktop"))
		{
			setWindowPosition(getUiHandler().getDeviceRectangle());
		}
		else
		{
			Rectangle rect = null;
			boolean success = false;
			int tryWinAct = 0;
			do
			{
				try
				{
					rect = getUiHandler().getWindowRectangle(this.getAppTitle(), currentWindowId);
					if (rect != null && rect.width != 0 && rect.height != 0)
					{
						success = true;
						break;
					}
				}
				catch (Exception ex)
				{
					logwarn("winActivate", ex);
				}
				tryWinAct++;
			} while (tryWinAct < 2);
			if (!success)
				try
				{
					rect = getUiHandler().getWindowRectangle(this.getAppTitle(), currentWindowId);
					if (rect == null || rect.width == 0 || rect.height == 0)
						return (false);
				}
				catch (final RuntimeException ex)
				{
					st.setException(new InternalException(ex.getCause(), ex.getMessage(), InternalException.DEVICE_INTERACTION));
					st.setErrorMessage("Device " + this.appTitle1 + " could not be found");
					return (false);
				}
			currentWindowId = getUiHandler().getWindowId();
			setWindowPosition(rect);
		}
		return (true);
	}

	@Override
	public DeviceControl getUiHandler()
	{
		try
		{
			DeviceControl uiHandler = DeviceControlFactory.getInstance().getDeviceControl(getAppTitle());
			if (uiHandler.getDeviceType().equals(DeviceType.WINDOWS))
			{
				if (isDesktop == false)
				{
					throw new InternalException(null, "The device is offline", InternalException.DEVICE_INTERACTION);
				}
			}
			return uiHandler;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public HashMap<String, ?> getDefaultTimeout()
	{
		HashMap<String, Object> retVal = new HashMap<String, Object>();
		retVal.put("logLine", "Get default timeout: " + opsTimeout);
		retVal.put("timeout", opsTimeout);
		retVal.put("status", true);
		return retVal;
	}

	@Override
	public HashMap<String, ?> setDefaultTimeout(int timeout)
	{
		HashMap<String, Object> retVal = new HashMap<String, Object>();
		retVal.put("logLine", "Set default timeout: " + timeout);
		retVal.put("status", true);
		// -1 restores the default
		if (timeout == -1)
		{
			opsTimeout = 10000;
		}
		else
		{
			opsTimeout = timeout;
		}
		retVal.put("timeout", opsTimeout.toString());
		return retVal;
	}

}
