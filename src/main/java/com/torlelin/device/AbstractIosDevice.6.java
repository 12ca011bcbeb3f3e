package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.DumpOptionsBuilder;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.AppLauncher;
import com.torlelin.device.ios.DeviceModel;
import com.torlelin.device.ios.DeviceTransform;
import com.torlelin.device.ios.DeviceUtils;
import com.torlelin.device.ios.profile.ProvisioningProfileManager;
import com.torlelin.image.FailureResult;
import com.torlelin.image.ImageMatch;
import com.torlelin.image.ImageSearchService;
import com.torlelin.image.OperationResult;
import com.torlelin.image.OperationType;
import com.torlelin.image.SuccessResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.OperationFailureException;
import com.torlelin.image.agent.appiphone.AppiphoneDevice;
import com.torlelin.image.agent.appiphone.IosInjector;
import com.torlelin.image.agent.appiphone.uinative.ElementFrame;
import com.torlelin.image.agent.appiphone.uinative.IosNativeElement;
import com.torlelin.image.agent.appiphone.uinative.UiScriptLocator;
import com.torlelin.image.agent.iphone.DeviceAgent;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.image.xpath.OptionsFactory;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.imagestudio.model.XPathUtils;
import com.torlelin.imagestudio.model.ZoneManager;
import com.torlelin.utils.ThreadUtils;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.openqa.selenium.WebElement;

@SuppressWarnings("unchecked")
public abstract class AbstractIosDevice extends AbstractDevice implements IosDevice,
		DeviceTransform {

	protected static Logger _log = Logger.getLogger(AbstractIosDevice.class);
	private   boolean busy = false;

	protected DeviceAgent injector;
	protected String version = null;
	protected Boolean hybridEnabled = null;
	protected boolean analogRecording = false;
	ImageSearchService imageAgent = null;
	protected final WebkitClientHolder deviceTypeResolver = new WebkitClientHolder(this);

	/**
	 * Resolves a visible app label to its bundle id and display name. Locally, a match counts only
	 * if no other installed app at a different path shares the same label; if one does, the match
	 * is ambiguous and null is returned. Remote devices go straight to getAppIdAndName.
	 */
	private Pair<String, String> findBundleIdAndName(String txt) {

		if (!getDeviceInfo().isRemote()) {
			final AppInfo appinfo = AppLauncher.getInstance(
					getDeviceInfo().getSerialNumber()).findAppInfo(txt);
			if (appinfo != null) {
				String key = appinfo.getBundleDisplayName();
				// The literal string "null" is treated like a missing display name, so the bundle
				// name is used as the label instead.
				if (key == null || "null".equals(key)) {
					key = appinfo.getBundleName();
				}
				final List<AppInfo> applications = DeviceUtils
						.getApplicationsInfo(getDeviceInfo().getSerialNumber());
				for (AppInfo appinfo_ : applications) {
					String key2 = appinfo_.getBundleDisplayName();
					if (key2 == null || "null".equals(key2)) {
						key2 = appinfo_.getBundleName();
					}
					// Apps whose label matches but whose path is null are skipped, so only a
					// second app with a known, different path makes the lookup fail.
					if (key2 != null && key2.equals(key)) {
						if (appinfo_.getPath() != null
								&& !appinfo_.getPath().equals(
								appinfo.getPath())) {
							return null;
						}
					}
				}
				return Pair.of(appinfo.getBundleId(), key);

			} else {
				return null;
			}
		} else {
			return getAppIdAndName(getDeviceInfo(),txt);
		}
	}

	@Override
	public int getHeight2() {

		return 10;
	}

	@Override
	public int getIndex3() {
		return DeviceProperty2.QUALITY_IOS.readAsIntProperty(deviceInfo);
	}

	@Override
	public boolean isAppInstalled(String exp, boolean launch) {
		boolean tapped = false;
		// Unboxes hybridEnabled, so calling this while it is still null throws a
		// NullPointerException.
		if (hybridEnabled && isLocked2()) {
			tapped = tapUntilFound(exp, launch);
		} else {
			// Starts at 10 so a failed read of the current quality never leads to a restore below
			// full quality.
			int oldQuality = 10;
			boolean qualityChanged = false;
			try {
				oldQuality = super.getQuality();
				// Image search runs against a screenshot, so quality is raised to 10 for the
				// search and put back in the finally block. qualityChanged becomes true even when
				// the agent is not an IosInjector, which is harmless because the restore also
				// checks the type.
				if (oldQuality < 10) {
					DeviceAgent agent = getImageAgent();
					if(agent instanceof IosInjector) {
						((IosInjector) agent).setQuality(10);
					}
					qualityChanged = true;
				}
			} catch (Exception e) {
				_log.warn("Cannot change quality value to: " + oldQuality
						+ " for device: " + getDeviceInfo().getSerialNumber());
			}
			// The old quality is restored even when searchAndClean throws, so a failed search
			// never leaves the device at the raised quality.
			try {
				tapped = searchAndClean(exp);
			} finally {
				if (qualityChanged) {
					try {
						DeviceAgent agent = getImageAgent();
						if(agent instanceof IosInjector) {
							((IosInjector) agent).setQuality(oldQuality);
						}
					} catch (Exception e) {
						_log.warn("Cannot restore quality value to: "
								+ oldQuality + " for device: "
								+ getDeviceInfo().getSerialNumber());
					}
				}
			}
		}
		return tapped;
	}
	
	public boolean isCapturing() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * Goes to the home screen and makes up to 5 passes over the UI dump. Each pass tries four
	 * matches in order: exact text, lower-cased exact text, contains, and lower-cased contains.
	 * Only the lower-cased queries include children. If nothing matches, it falls back to
	 * openAppFromSpringboard and throws if that fails too. A match that lies off screen causes a
	 * horizontal page swipe, and the next pass looks again.
	 */
	protected boolean tapUntilFound(String exp, boolean launch) {
		performAction("{HOME}", null, -1, false, -1, -1);
		Rectangle deviceRectangle = getDeviceRectangle();
		for (int i = 0; i < 5; i++) {
			UiNode rootNode = dumpHierarchy(CodeLoc.CL0007);
			// Builds an XPath literal from the input with generateConcatForXPath, so text
			// containing quotes still forms a valid expression.
			String str = XPathUtils.generateConcatForXPath(exp);
			UiNode[] nodes = ElementFinder.getInstance().evaluateXPath(
					"//*[@text="
							+ str + "]", rootNode, false, false);
			if (nodes == null || nodes.length == 0) {
				nodes = ElementFinder.getInstance().evaluateXPath(
						"//*[@text="
								+ str.toLowerCase() + "]", rootNode,
						OptionsFactory.withIncludeChildren(true));
				if (nodes == null || nodes.length == 0) {
					nodes = ElementFinder.getInstance().evaluateXPath(
							"//*[contains(@text,"
									+ str + ")]", rootNode, false, false);
					if (nodes == null || nodes.length == 0) {
						nodes = ElementFinder.getInstance().evaluateXPath(
								"//*[contains(@text,"
										+ str.toLowerCase() + ")]", rootNode,
								OptionsFactory.withIncludeChildren(true));
					}
				}
			}
			if (nodes == null || nodes.length == 0) {
				if (openAppFromSpringboard(exp, launch)) {
					return true;
				} else {
					throw new InternalException(null, "Element " + exp
							+ " wasn't found",
							InternalException.ELEMENT_IDENTIFICATION);
				}
			} else if (nodes.length != 0) {
				Rectangle recternaleV = nodes[0].getVisibleBounds();
				// Taps only when the whole visible bounds lie inside the screen. For example,
				// bounds of (40,100,60,60) are tapped at (70,130).
				if (deviceRectangle.contains(recternaleV)) {
					if (launch) {
						tapRepeat(null, -1,
								recternaleV.x + (recternaleV.width / 2),
								recternaleV.y + (recternaleV.height / 2), 1,
								false, 100);
					}
					// The 2 second wait runs even when launch is false.
					ThreadUtils.sleep(2000);
					return true;
				} else {
					// A negative x means the icon is on a page to the left, so the drag runs left
					// to right to bring it into view. Otherwise the drag runs right to left.
					if (recternaleV.x < 0) {
						drag(100, 10, (int) (deviceRectangle.height / 2),
								(int) (deviceRectangle.width - 10),
								(int) (deviceRectangle.height / 2),
								1000);
					} else {
						drag(100, (int) (deviceRectangle.width - 10),
								(int) (deviceRectangle.height / 2), 10,
								(int) (deviceRectangle.height / 2), 1000);
					}
				}
			}
		}
		// Reached only when all 5 passes found the element off screen.
		return false;
	}

	protected boolean scrollAndTap(String txt) {
		performAction("{HOME}", null, -1, false, -1, -1);
		Rectangle deviceRectangle = getDeviceRectangle();
		// Swipes down from y=300 to y=800 at the horizontal centre, then types the text. Always
		// reports success.
		drag(0, (int) (deviceRectangle.width / 2), (int) 300,
				(int) (deviceRectangle.width / 2), (int) 800, 500);
		performAction(txt, null, -1, false, -1, -1);
		return true;
	}

	/**
	 * Lazily creates the image search service on first use, from the project folder bin/proj under
	 * the working directory. It then looks for the "search" template in the top-left area and the
	 * "clean" template in the top-right area. The search is retried up to 5 times, pressing Home
	 * between tries.
	 */
	public boolean searchAndClean(String txt) {
		if (imageAgent == null) {

			File folder = new File(
					new File(System.getProperty("user.dir"), "bin"), "proj");
			Project project = new Project(null, folder,
					2);
			ZoneManager zoneManager = ZoneManager.create(project, false);
			imageAgent = new ImageSearchService(zoneManager);
		}
		BufferedImage image = getScreen(true).getImage();
		boolean highDef = false;
		// Screens taller than 1200 pixels count as high definition, and every wait below is
		// doubled for them.
		if (image.getHeight() > 1200) {
			highDef = true;
		}
		// For a 1080x1920 screen, searchBox is (0,0,540,384) and cleanBox is (540,0,540,384).
		Rectangle searchBox = new Rectangle(image.getWidth() / 2,
				image.getHeight() / 5);
		Rectangle cleanBox = new Rectangle(image.getWidth() / 2, 0,
				image.getWidth() / 2, image.getHeight() / 5);
		for (int i = 0; i < 5; i++) {

			BufferedImage screen = getScreen(true).getImage();
			ImageMatch searchBtnMatch = imageAgent.findImage("search",
					"default", 0, searchBox, screen);
			if (searchBtnMatch != null) {
				ImageMatch cleanBtnMatch = imageAgent.findImage("clean",
						"default", 0, cleanBox, screen);
				if (cleanBtnMatch != null) {
					tapRepeat(null, -1, cleanBtnMatch.getCenter().x,
							cleanBtnMatch.getCenter().y, 1, false, 100);
					try {

						long sleepTime = 500;
						if (highDef) {
							sleepTime = 1000;
						}
						Thread.sleep(sleepTime);
					} catch (InterruptedException ignore) {
					}
				}
				performAction(txt, null, -1, false, 0, 0);
				try {
					long sleepTime = 1000;
					if (highDef) {
						sleepTime = 2000;
					}
					Thread.sleep(sleepTime);
				} catch (InterruptedException ignore) {
				}
				// Taps the first result, at the screen's horizontal centre, 7 percent of the
				// screen height below the bottom of the search field. For example, with the field
				// ending at y=200 on a 1920 pixel screen, the tap lands at about y=334.
				tapRepeat(null, -1, screen.getWidth() / 2,
						(int) (searchBtnMatch.getLocation().y + searchBtnMatch
								.getHeight() + (0.07 * screen.getHeight())), 1,
						false, 100);

				return true;
			}
			// The search field was not seen, so pressing Home and waiting gives the next
			// screenshot a chance to show it.
			performAction("{HOME}", null, -1, false, 0, 0);
			try {
				long sleepTime = 1500;
				if (highDef) {
					sleepTime = 3000;
				}
				Thread.sleep(sleepTime);
			} catch (InterruptedException ignore) {
			}

		}
		return false;
	}

	@Override
	public String getMonitorData(String type) {

		// Any of cpu, memory or battery returns all three readings, tab-separated in the order
		// cpu, memory, battery. Each reply is decoded as UTF-16.
		String perf;
		if ("cpu".equalsIgnoreCase(type)
				|| "memory".equalsIgnoreCase(type)
				|| "battery".equalsIgnoreCase(type)) {

			final ByteArrayOutputStream stream = sendCommand("memory",
					Collections.EMPTY_MAP);
			try {
				perf = new String(stream.toByteArray(), "UTF-16");
			} catch (Exception e) {
				throw new RuntimeException("Could not get monitor data", e);
			}
			final ByteArrayOutputStream stream1 = sendCommand("cpu",
					Collections.EMPTY_MAP);
			try {
				perf = new String(stream1.toByteArray(), "UTF-16") + '\t' + perf;
			} catch (Exception e) {
				throw new RuntimeException("Could not get monitor data", e);
			}
			final ByteArrayOutputStream stream2 = sendCommand("batteryinfo",
					Collections.EMPTY_MAP);

			try {
				perf += '\t' + new String(stream2.toByteArray(), "UTF-16");
			} catch (Exception e) {
				throw new RuntimeException("Could not get monitor data", e);
			}

		} else
			throw new RuntimeException("Unknown counter: " + type
					+ ", (try cpu or memory)");
		return perf;
	}

	public String getDeviceInfoText(AppInfoKey infoKey) {

		if (null == getImageAgent())
			return null;
		String result = null;
		result = getImageAgent().getInfo(infoKey);
		return result;
	}

	/**
	 * Returns milliseconds since the epoch and the offset from GMT as strings, read from the
	 * device's JSON reply under those exact keys. Returns null, after logging, when the reply
	 * cannot be parsed.
	 */
	public Pair<String,String> getDeviceTime() {
		String result = null;
		Pair<String,String> time = null;
		ByteArrayOutputStream stream = sendCommand("getTime", Collections.emptyMap());
		try {
			result = new String(stream.toByteArray(), "UTF-16");
			stream = null;
		} catch (Exception e) {
			throw new RuntimeException("Could not get monitor data", e);
		}

		try {
			JSONObject timeObject = new JSONObject(result);
			time = Pair.of(timeObject.getString("mimliSecondsSince1970"),
					timeObject.getString("secondsFromGMT"));

		}catch (Exception ex){
			_log.error("Failed to get value from json object " + ex.getStackTrace());
		}

		return time;
	}

	@Override
	public String getDeviceKey() {
		return DeviceIconResolver.getIconPath(getDeviceType(),
				this.getDeviceInfo().isRemote(), getDeviceCategory(), isVisible2());
	}

	public String getExtraInfo() {
		return "";
	}

	@Override
	public DeviceCategory getDeviceCategory() {
		DeviceInfo deviceInfo = getDeviceInfo();
		// When deviceInfo is null, the call to getIosModel on it throws.
		if (null == deviceInfo || deviceInfo.getCategory() == DeviceCategory.UNKNOWN) {
			updateDeviceTypeFromInfo(deviceInfo.getIosModel());
		}
		return deviceInfo.getCategory();
	}


	private void updateDeviceTypeFromInfo(DeviceModel model) {
		if (null != model) {
			deviceInfo.setCategory(model.isPad() ? DeviceCategory.TABLET
					: DeviceCategory.PHONE);
		}
	}

	@Override
	public String getLog() {
		final int timeout = StudioConfiguration.getInstance2()
				.getIntegerProperty(ProjectProperty.IOS_DEVICE_LOG_TIMEOUT);
		return readDeviceLog(timeout);
	}

	/**
	 * Local devices read the console log directly. Remote devices are reached through the agent
	 * named in the unique id, in host:port form. That client's timeout is the read timeout plus 10
	 * seconds, so the log read itself times out first. The result is trimmed to entries after the
	 * date recorded by clearDeviceLog.
	 */
	private String readDeviceLog(int timeout) {
		final StringBuilder buf = new StringBuilder();
		if (!deviceInfo.isRemote()) {
			try {
				DeviceUtils.readConsoleLog(deviceInfo.getSerialNumber(), timeout,
						buf);
			} catch (Exception e) {
				_log.warn(
						"Could not get console log from device " + deviceInfo, e);
			}
		} else {
			IosDevicesService iosservice = null;
			try {
				// Needs a unique id of the form host:port. A value without a colon makes
				// uniqueID[1] throw.
				final String uniqueID[] = deviceInfo.getUniqueId().split(":");
				iosservice = AgentManagementClientFactory
						.createIosService(uniqueID[0],
								Integer.parseInt(uniqueID[1]), timeout + 10000,
								deviceInfo.isAgentSecured());
				buf.append(iosservice.getDeviceLog(deviceInfo.getSerialNumber(),
						timeout));
			} finally {
				if (iosservice != null) {
					AgentManagementClientFactory.closeClient(iosservice);
				}
			}
		}
		return LogCache.getInstance().trimLogBefore(buf.toString(),
				deviceInfo.getSerialNumber());
	}

	@Override
	public void clearDeviceLog() {
		try {
			String log = null;
			// iOS 10 and later read the log with a fixed 5 second timeout here instead of the
			// configured one.
			if (isIos10Plus()) {
				log = readDeviceLog(5000);
			} else {
				log = getLog();
			}
			// Clearing does not erase anything on the device. It stores the latest log date for
			// this serial number, so later reads drop older entries.
			final String date = LogCache.getInstance().findLogDate(log);
			LogCache.getInstance().put(deviceInfo.getSerialNumber(), date);
		} catch (Exception e) {
			_log.debug("Could not clear device log", e);
			throw new InternalException(e, "Could not clear device log",
					InternalException.INTERNAL_ERROR);
		}

	}

	@Override
	public boolean isAnalogRecording() {
		return analogRecording;
	}

	@Override
	public boolean hasApp(String txt) {

		try {
			// Writes the current device log to the file named by txt. The result says whether the
			// write succeeded, not whether an app is present.
			final String log = getLog();
			org.apache.commons.io.FileUtils.write(new File(txt), log);
			return true;
		} catch (Exception e) {
			_log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Removes any installed copy of the browser app, then installs bin/ipas/Browser.ipa when that
	 * file exists. It is re-signed with a selected provisioning profile when the version check
	 * passes. Returns false when the file is missing or the install fails.
	 */
	protected boolean installBrowserApp() {
		// special handling for internal browser
		try {
			uninstallApp(DeviceConstants.browserPackage, true);
		} catch (Exception e1) {
			_log.warn("Could not uninstall simple Browser", e1);
		}

		File file = new File(new File(new File(
				System.getProperty("user.dir"), "bin"), "ipas"), "Browser.ipa");
		boolean ipa = false;

		if (file.exists()) {
			if (isVersionAtLeast(8.41)) {
				// Update provisioning
				file = ProvisioningProfileManager.getInstance()
						.selectProfile(deviceInfo.getSerialNumber(), true).resign(file, "Browser");
			}

			try {
				launchApp(file.getAbsolutePath(), false);
				ipa = true;
			} catch (Exception e) {
				_log.error(e.getMessage(), e);
			}
		}

		return ipa;
	}

	/**
	 * The cached model name takes precedence. The device's own iOS model is used only when no
	 * cached model exists.
	 */
	protected boolean isIpad() {
		DeviceGenericInfo devinfo = DeviceInfoCache.getInstance()
				.getOrCreateDeviceInfo(this);
		if (devinfo != null && devinfo.getModel() != null) {
			return devinfo.getModel().toLowerCase().startsWith("ipad");
		}
		if (deviceInfo.getIosModel() != null) {
			return deviceInfo.getIosModel().isPad();
		}

		return false;
	}

	final UiScriptLocator createUiNativeClient() {
		return new UiScriptLocator(this, deviceInfo.getHost(), getIosBridge(), getImageAgent().getAgentPort(), isScreenOn(),version);
	}

	@SuppressWarnings("deprecation")
	protected OperationResult movePickerWheel(UiNode node, int numWheel, String direction, int moveBy) {

		UiScriptLocator locator = createUiNativeClient();
		String cls = toNativeQuery("class", "UIPickerView");
		List<ElementFrame> pickersElements = locator.queryElements(cls);
		String res = locator.invoke("pickerView", pickersElements.get(0).zIndex, "moveBy:" + moveBy
				+ " moveInDirection:'" + direction + "' inComponent:" + numWheel);

		String[] splitStr = res.split(", ");
		if (res.split(",").length > 3 && splitStr[3].startsWith("error")){
			String error = "Move picker wheel failed with: " + splitStr[3].split(": ")[1];
			_log.debug(error);
			throw new OperationFailureException(null, error);
		}


		recordPickerValue(node, "index", res);

		// A successful move is returned as a FailureResult carrying the raw reply.
		return new FailureResult(res);
	}

	@Override
	public OperationResult performOperation(UiNode node, OperationType opType,
											String... parameters) {
		// Native elements are matched to the node by comparing their frame with the node's bounds.
		// The zIndex of the matching frame then addresses the element on the device.
		UiScriptLocator locator = createUiNativeClient();

		switch (opType) {
			case TABLE_GET_ROWS:
				final boolean visible = Boolean.parseBoolean(parameters[0]);
				return evaluateProperty(node, locator, visible ? "totalVisibleRows" : "totalRows");
			case SEND_TEXT:
				String value = parameters[0];
				// Replaces {enter} and {ENTER} with a newline. Other casings are sent as typed.
				value = value.replaceAll("\\{enter\\}", "\n").replaceAll(
						"\\{ENTER\\}", "\n");

				String nativeCls = toNativeQuery("class", node.getPropertyValue("class"));

				for (ElementFrame nativeEle : locator.queryElements(nativeCls)) {
					if (nativeEle.rec != null
							&& nativeEle.rec.equals(node.getBounds())) {
						locator.sendText(nativeCls, nativeEle.zIndex, (CharSequence) value);
						return new OperationResult(null, false);
					}
				}
				// The error flag is true when no native element matched the node's bounds.
				return new OperationResult(null, true);
			case GET_PROPERTY:
				String propertyName = parameters[0];
				if (node.containsProperty(propertyName)) {
					return new OperationResult(node.getPropertyValue(propertyName),
							false);
				} else if ("locationSize".equals(propertyName)) {
					// in case 'locationSize' property is called, we will rebuild its
					// format
					return new OperationResult(node.getPropertyValue("x") + ","
							+ node.getPropertyValue("y") + ","
							+ node.getPropertyValue("width") + ","
							+ node.getPropertyValue("height"), false);
				} else {
					// Properties not on the node are read from the native element. A "jsExe:"
					// prefix is removed before the read.
					if (propertyName.startsWith("jsExe:")) {
						propertyName = propertyName.replace("jsExe:", "");
					}
					return evaluateProperty(node, locator, propertyName);
				}

			case SET_PROPERTY:
				String property = parameters[0];
				value = parameters[1];
				nativeCls = toNativeQuery("class", node.getPropertyValue("class"));

				try {

					for (ElementFrame nativeEle : locator.queryElements(nativeCls)) {
						if (nativeEle.rec != null
								&& nativeEle.rec.equals(node.getBounds())) {

							final String valueName = IosNativeElement.setProperty(
									property, value, locator, nativeEle.zIndex,
									nativeCls);
							recordPickerValue(node, property, valueName);
							return new OperationResult(valueName, false);
						}
					}
				} catch (Exception e) {
					if (property.equalsIgnoreCase("index")) {
						((AppiphoneDevice) this).selectPickerValue(node, value,
								false);
						return new OperationResult(value, false);
					} else if (property.equalsIgnoreCase("text")) {
						((AppiphoneDevice) this).selectPickerValue(node, value,
								true);
						return new OperationResult(value, false);
					}
				}
				return new OperationResult(null, true);
			case SET_PICKER:

				return setPickerValues(node, locator, parameters);

			case TABLE_SCROLL_TO_ROW:

				String nodeCls = node.getPropertyValue("class");
				if (nodeCls == null || (nodeCls != null &&  !nodeCls.equals("UITableView"))) {
					return new OperationResult("the element must have the property class \"UITableView\"", true);
				}
				else {

					// find the same table by comparing location and size
					int zIndex = 0;
					// zIndex counts the tables in the order findElements returns them. The first
					// table whose location and size equal the node's visible bounds is scrolled.
					List<WebElement> tables = findElements("class", "UITableView");
					for (WebElement table : tables) {
						Rectangle visibleBounds = new Rectangle(node.getVisibleBounds());
						if(table.getLocation().x == visibleBounds.getLocation().x &&
								table.getLocation().y == visibleBounds.getLocation().y &&
								table.getSize().height == visibleBounds.height &&
								table.getSize().width == visibleBounds.width){
							return scrollTableToRow("view:'UITableView'", zIndex, Integer.parseInt(parameters[0]));
						}
						zIndex++;
					}
					return new OperationResult("Cannot find the element.", true);
				}

		}
		throw new RuntimeException("Operation " + opType + " is not supported");

	}

	private OperationResult setPickerValues(UiNode node,
											UiScriptLocator locator, String[] parameters) {
		String option = parameters[0];
		String optionAs = parameters[1];
		String nativeCls = toNativeQuery("class", node.getPropertyValue("class"));

		try {
			String valueName;
			// When the third parameter is true, the value is chosen by its text. Otherwise the
			// option is set on the first native element of the node's class.
			if (Boolean.parseBoolean(parameters[2])) {
				((AppiphoneDevice) this).selectPickerValue(node, optionAs, true);
				valueName = optionAs;
			} else {
				valueName = IosNativeElement.setProperty(option,optionAs, locator,
						locator.queryElements(nativeCls).get(0).zIndex, nativeCls);
				recordPickerValue(node, option, valueName);
			}

			return new OperationResult(valueName, false);

		} catch (Exception e) {
			_log.warn("Failed to execute setPickerValues command " + e.getMessage());
			return new OperationResult(e.getMessage(), true);
		}
	}

	/**
	 * Records a text or index selection only when the node's class contains UIPickerView and this
	 * device is an AppiphoneDevice.
	 */
	private void recordPickerValue(UiNode node, String option, String valueName){
		boolean isPicker = false;
		if(option == null || node == null) return;
		if ((option.equals("text") || option.equals("index")) && node.getPropertyValue("class") != null) {
			isPicker = node.getPropertyValue("class") != null ? node.getPropertyValue("class").contains("UIPickerView") : false;
		}
		if(isPicker && this instanceof AppiphoneDevice) {
			AppiphoneDevice jsonRecorder = ((AppiphoneDevice) this);
			jsonRecorder.recordPickerSelection(valueName, node.getBounds(), 2, true);
		}
	}

	protected OperationResult scrollTableToRow(String view, int zIndex, int row) {
		UiScriptLocator locator = createUiNativeClient();
		String cmd = view + " index:" + zIndex + " scrollToRow:" + row;
		String json = locator.executeCommand(cmd);
		boolean error = false;
		// Only a reply starting with {"error": counts as a failure. Null and empty replies are
		// returned as successes.
		if (json != null && !json.isEmpty() && json.startsWith("{\"error\":")) {
			error = true;
		}
		return new OperationResult(json, error);
	}

	private OperationResult evaluateProperty(UiNode node, UiScriptLocator locator, String propertyName) {
		String nativeCls = toNativeQuery("class", node.getPropertyValue("class"));

		for (ElementFrame nativeEle : locator.queryElements(nativeCls)) {
			if (nativeEle.rec != null
					&& nativeEle.rec.equals(node.getBounds())) {
				String value = IosNativeElement.getProperty(propertyName, locator,
						nativeEle.zIndex, nativeCls);

				return new OperationResult(value, false);
			}
		}
		// When no native element matches the node's bounds, a SuccessResult with no value is
		// returned.
		return new SuccessResult();
	}


	public ImageMatch findKeyboardElement(UiNode rootNode) {
		ImageMatch uiKeyboard = null;
		// Picks the XPath that fits the shape of the dump: one for a tree with children, another
		// for a tree without.
		if (rootNode.hasChildren()) {
			uiKeyboard = ElementFinder
					.getInstance()
					.findElement(
							0,
							null,
							false,
							null,
							"//*[@class='UIAView' and @width>0 and ./*[./*[@class='UIAKeyboard']] and ./*[@class='UIAView' and ./*[./*[@class='UIAView']]]]",
							rootNode);
		} else {
			uiKeyboard = ElementFinder
					.getInstance()
					.findElement(
							0,
							null,
							false,
							null,
							"//*[@class='UIKeyboardAutomatic']",
							rootNode);
		}
		return uiKeyboard;
	}

	@Override
	public void dismissPopovers() {
		if(!createUiNativeClient().isDisabled()) {
			checkKeyboardStatus();
		}
	}

	/**
	 * Tries steps of increasing force until the keyboard is gone, checking a fresh dump after each
	 * one. The steps are the popover dismiss region, a dismiss key on the keyboard, and then, in
	 * Safari, blurring the active element. After that it swipes up, and as the last resort the
	 * injector closes the keyboard. Runs only when UI automation is available.
	 */
	private void checkKeyboardStatus() {
		if (this instanceof AppiphoneDevice && ((AppiphoneDevice) this).getScreenStreamer().hasUiAutomation()) {
			DumpOptionsBuilder optionsBuilder = DumpOptions.builder().setNonInstrumentedOnly(
					true).setVisibleOnly(true).setKeyboardOnly(false);
			DumpOptions dumpOptions = optionsBuilder.setCodeLocation(CodeLoc.CL0113).build();
			UiNode rootNode = dumpView(dumpOptions);

			if (hasKeyboard(rootNode)) {
				if (hasPopoverDismissRegion(rootNode)) {
					dismissKeyboard(rootNode,
							"//*[@accessibilityLabel='PopoverDismissRegion']");
					rootNode = dumpView(dumpOptions);
				}
				if (hasKeyboard(rootNode)) {
					String keyToTap = findKeyboardDismissButton(rootNode);
					if (keyToTap != null) {
						dismissKeyboard(rootNode, "//*[@text='" + keyToTap + "']");
						// When the dump taken after the tap fails, it waits again and retries
						// once. A second failure propagates.
						try{
						ThreadUtils.sleep(500);
						rootNode = dumpView(dumpOptions);
						}catch (Exception ex){
							ThreadUtils.sleep(500);
							rootNode = dumpView(dumpOptions);
						}
					}
					if (hasKeyboard(rootNode)) {
						if (rootNode.getActivity() != null && rootNode.getActivity().equals("com.apple.mobilesafari")) {
                            blurActiveElement();
                            ThreadUtils.sleep(500);
                            rootNode = dumpView(optionsBuilder.setCodeLocation(CodeLoc.CL0114).build());
                            if (hasKeyboard(rootNode)) {
                                swipeUp2();
                            }
                        }else
						{
							swipeUp2();
						}
						ThreadUtils.sleep(500);
						rootNode = dumpView(optionsBuilder.setCodeLocation(CodeLoc.CL0115).build());
						if (hasKeyboard(rootNode) && injector instanceof IosInjector) {
							((IosInjector)injector).closeKeyboard();
						}
					}
				}
			}
		}
	}

}
