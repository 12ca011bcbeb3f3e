package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.IosDumpNode;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dom.wrapper.DumpNode2;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.ImageElement;
import com.torlelin.image.ImageIdentifier;
import com.torlelin.image.ImageRegionBuilder;
import com.torlelin.image.LocatorType;
import com.torlelin.image.RegionFactory;
import com.torlelin.image.SearchOutcome;
import com.torlelin.image.ZoneController;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.commands.simcard.GetDeviceSimCard;
import com.torlelin.image.agent.commands.simcard.ListSimCards;
import com.torlelin.image.agent.commands.simcard.SimCardCommand;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.image.xpath.XPathOptions;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.XPathUtils;
import com.torlelin.imagestudio.model.ZoneType;
import com.torlelin.licenseutil.LicenseUtils;
import com.torlelin.utils.MessageBundle;
import com.google.common.collect.Collections2;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.python.google.common.collect.Lists;

public class Controller implements ControllerInterface, ElementWaiter {

	private String appTitle1;

	/**
	 * The flag is 2 when posting images in reports is enabled and 0 otherwise; it is read once at
	 * class load, so a later change to that setting is not seen here.
	 */
	private static final int CHANGE_SCREEN_OPERATION = (ProjectModel.getInstance().isPostImagesInReportEnabled() ? 1 : 0) << 1;

	private Project project = null;
	private String language = null;
	private String defaultWebView = null;
	private ZoneController zoneController;

	private int appX = -1, appY = -1;
	private Integer opsTimeout = Integer.valueOf(10000);

	private boolean ignoreOcrRecommendation = false;

	private int sensitivity = 0, ocrZoom = -1;

	private boolean ocrProcessAll = false, ocrIgnoreKeySensitive = true;

	private String ocrTrainingPath = null, textColor = null;

	/**
	 * The arrow end point is clamped to the screen: x stays within 0..width and y within
	 * 0..height, so a move of -50 from x=20 ends at 0.
	 */
	private void drawArrowWithinBoundaries(int moveX, int moveY, Point pFound) {

		DeviceControl uiHandler = getUiHandler();
		int h = (int) uiHandler.getScreenSize2().getHeight();
		int w = (int) uiHandler.getScreenSize2().getWidth();
		int newX, newY;
		if (moveX > 0) {
			newX = pFound.x + moveX <= w ? pFound.x + moveX : w;
		} else {
			newX = pFound.x + moveX > 0 ? pFound.x + moveX : 0;
		}
		if (moveY > 0) {
			newY = pFound.y + moveY <= h ? pFound.y + moveY : h;
		} else {
			newY = pFound.y + moveY > 0 ? pFound.y + moveY : 0;
		}

		// The start and end points are stored before drawing so the same pair is kept for later
		// use.
		getSt().setClickPoint(new Point(pFound.x, pFound.y));
		getSt().setSecondPoint(new Point(newX, newY));
		uiHandler.displayTmpArrow(getSt().getClickPoint(), getSt().getSecondPoint(), false, false);
	}

	public Map<String, ?> longClick(final String screenshotName, final String elementName, final int xOffset, final int yOffset, final int index,
			final int elementSearchTimeout) {
		// A fixed 2000 ms value is passed to clickInt for a long press.
		return clickInt(screenshotName, elementName, xOffset, yOffset, index, elementSearchTimeout, false, 2000, CodeLoc.CL0022);
	}

	public Map<String, ?> p2cx(int value) {
		setCommandLogLine(getSt(), "Percentage to pixels");
		getSt().setStatus(true);
		// On failure the response is rebuilt after the error is set, so the map carries the error
		// instead of the earlier success.
		Map<String, Object> map = buildResponse(5);
		Point point = p2cPoint(value);
		if (point != null) {
			map.put("pixel", point.x);
			map.put("text", "Pixels: " + point.x);
		} else {
			getSt().setStatus(false);
			getSt().setErrorMessage("Failed to get screen dimension");
			map = buildResponse(5);
		}
		return map;
	}

	public Map<String, ?> p2cy(int value) {
		setCommandLogLine(getSt(), "Percentage to pixels");
		getSt().setStatus(true);
		Map<String, Object> map = buildResponse(5);
		Point point = p2cPoint(value);
		if (point != null) {
			map.put("pixel", point.y);
			map.put("text", "Pixels: " + point.y);
		} else {
			getSt().setStatus(false);
			getSt().setErrorMessage("Failed to get screen dimension");
			map = buildResponse(5);
		}
		return map;
	}

	@Override
	public Map<String, ?> getConnectedDevices() {
		setCommandLogLine(getSt(), "Collect all the connected devices");
		getSt().setStatus(true);
		String val = "";
		for (Device d : DeviceManager.getInstance().getDevices()) {
			// Devices in Ready, Open or Unknown state are listed; others are left out.
			if (d.getState() == DeviceStatus.Ready || d.getState() == DeviceStatus.Open || d.getState() == DeviceStatus.Unknown) {
				val += d.getDeviceInfo().toString() + "\n";
			}
		}
		getSt().setText("\nconnected devices:\n" + val);
		Map<String, Object> map = buildResponse(5);
		map.put("text", val);
		return map;
	}

	public Map<String, ?> getSimCard() {
		GetDeviceSimCard getDeviceSimCard;
		getDeviceSimCard = new GetDeviceSimCard(getSt(), 5);
		return executeCommand(getDeviceSimCard);
	}

	public Map<String, ?> getSimCards(boolean status) {
		ListSimCards listSimCards;
		listSimCards = new ListSimCards(getSt(), status, 5);
		return executeCommand(listSimCards);
	}

	public Map<String, ?> setSimCard(String simNumber) {
		BaseCommand simCard;
		simCard = new SimCardCommand(getSt(), simNumber, 5);
		return executeCommand(simCard);
	}

	/**
	 * The command acts on the device whose serial is stored in appTitle1; without one it only
	 * records an error and still returns a response built from the command.
	 */
	private Map<String, ?> executeCommand(final BaseCommand command) {
		Device d = DeviceManager.getInstance().findDeviceBySerial(appTitle1);
		if (d != null) {
			try {
				command.addArgument(d.getDeviceInfo().getSerialNumber());
				command.execute();
			} catch (Exception e) {
				return buildExceptionResponse(e, e.getMessage());
			}
		} else {
			command.getSt().setErrorMessage("You must set a device first");
		}
		return buildResponseFromCommandAction(command);
	}

	public Map<String, ?> getPickerValues(final String screenshotName, final String elementName, final int duration, int index) {
		final String checkedUnifiedElementName = modifyElementNameIfNeeded(elementName);
		setCommandLogLine(getSt(), "Get Picker Values for" + checkedUnifiedElementName);

		try {
			checkStop();

			LocatorType locatorType = checkZoneAndElement(screenshotName, checkedUnifiedElementName);
			getSt().setElementLocation(
					waitForElementInt(screenshotName, checkedUnifiedElementName, duration, opsTimeout.intValue(), getWindow(), locatorType, 0, null, textColor, null,
							CodeLoc.CL0012));

			// A missing location means the element was not found within the timeout, reported as
			// status false rather than an exception.
			if (getSt().getElementLocation() != null) {
				final UiNode node = getSt().getSearchElement();
				getSt().setFound(true);
				getSt().setValues(getUiHandler().getPickerValues(node, index));
				getSt().setStatus(true);
			} else {
				getSt().setFound(false);
				getSt().setStatus(false);
				getSt().setErrorMessage("Picker element " + checkedUnifiedElementName + "from zone" + screenshotName + "was not found");
			}
			return buildResponse(5);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to execute get picker values", 5);
		}

	}

	public Map<String, ?> getElementCount(final String screenshotName, String elementName) {
		final String checkedUnifiedElementName = modifyElementNameIfNeeded(elementName);
		setCommandLogLine(getSt(), "Count the number of times '" + checkedUnifiedElementName + "' is found");
		int count;
		try {
			checkStop();
			count = getElementCountInt(screenshotName, checkedUnifiedElementName, getWindow());
			getSt().setStatus(true);
			Map<String, Object> map = buildResponse(5);
			map.put("count", count);
			map.put("text", "Count: " + count);
			return map;

		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to execute get element count", 5);
		}
	}

	@Override
	public Map<String, ?> getAllValues(final String screenshotName, final String elementName, String property) {
		final String checkedUnifiedElementName = modifyElementNameIfNeeded(elementName);
		setCommandLogLine(getSt(), "Get all values with property - " + property + " - for " + checkedUnifiedElementName + "'"
				+ ((screenshotName != null) ? " in zone " + screenshotName : ""));
		UiNode[] nodes = null;
		UiNode ttt;
		// The screenshot is taken before the search, so the reported image shows the screen being
		// queried.
		getSt().setScreenshotOnce(getScreen(true));

		checkZoneAndElement(screenshotName, checkedUnifiedElementName);
		try {

			winActiveWait(this.getSt());

			String[] xpath = getXPath(screenshotName, checkedUnifiedElementName, 0);
			if (xpath == null) {
				throw new InternalException(null, MessageBundle.getString("message.non.zone.support.error"), InternalException.USER_INPUT_ERROR);
			}
			// Index 0 holds the kind ("WEB" or "NATIVE") and index 1 the XPath, as built by
			// getXPath.
			String theXpath = xpath[1];

			DeviceControl uiHandler = getUiHandler();
			if (xpath[0].equals("WEB")) {
				if (theXpath != null) {
					// The "xpath=" prefix is stripped case-insensitively before evaluation.
					if (theXpath.toLowerCase().startsWith("xpath=")) {
						theXpath = theXpath.substring(6);
					}
					WebDumpFetcher webFetcher = HybridWebElement.createWebDump((Device) uiHandler, defaultWebView);
					DumpNode2 nativeDump = new DumpNode2(null, null);
					WebElementNode webDump = new WebElementNode(nativeDump, webFetcher, null);

					Rectangle markRect = null;
					// An XPath mentioning "onscreen" gets the device rectangle so on-screen
					// marking can be applied.
					if (theXpath.toLowerCase().contains("onscreen")) {
						markRect = uiHandler.getDeviceRectangle();
					}
					XPathOptions options1 = XPathOptions.withSkipHidden(true);
					nodes = ElementFinder.getInstance().evaluateXPath(theXpath, webDump, options1.withMarkRect(markRect));
				}

			} else {
				ttt = uiHandler.getNativeDump(CodeLoc.CL0122, new String[] { theXpath });

				String finalXpath = fixElementName(uiHandler, ZoneType.NATIVE, theXpath);
				// The prefix of six characters matches "xpath=", which fixElementName is expected
				// to keep on the native path; a shorter or missing prefix would cut into the
				// expression itself.
				finalXpath = finalXpath.substring(6);
				nodes = ElementFinder.getInstance().findByXPath(finalXpath, ttt, false, true);
			}

			ArrayList<UiNode> l = new ArrayList<UiNode>();
			List<String> values = Lists.newArrayList();

			if (nodes != null && nodes.length > 0) {

				for (UiNode e : nodes) {
					l.addAll(getAllElementsWithProperty(property, e));
				}

				if (l.size() > 0) {
					values.addAll(Collections2.transform(l, new PropertyValueFunction(this, property)));
				} else {
					values.add("NULL");
				}
			}
			// An empty list means no node matched at all; a single "NULL" entry instead means
			// nodes matched but none of them or their descendants carried the property, so status
			// is still true.
			getSt().setStatus(values.size() > 0);
			getSt().setValues(new String[values.size()]);
			getSt().setValues(values.toArray(getSt().getValues()));
			StringBuffer stringBuffer = new StringBuffer();
			for (String value : getSt().getValues()) {
				stringBuffer.append(value + "\n");
			}
			getSt().setText("\n" + stringBuffer.toString());
			return buildResponse(5);
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to get All values with property of '" + checkedUnifiedElementName + "'", 5);
		}
	}

	/**
	 * Walks the whole subtree depth first and collects every node, the root included, whose
	 * property value is non-null; an empty string still counts as present.
	 */
	private List<UiNode> getAllElementsWithProperty(String property, UiNode ttt) {
		List<UiNode> list = Lists.newArrayList();
		String val = ttt.getPropertyValue(property);
		if (val != null) {
			list.add(ttt);
		}
		for (UiNode child : ttt.getChildren()) {
			list.addAll(getAllElementsWithProperty(property, child));
		}
		return list;
	}

	/**
	 * Returns a pair of kind and XPath, or null for locator types that have no XPath form
	 * (ELEMENT, COMPOSE, OCR, or a COMPLEX zone with neither a native name for this device type
	 * nor a web element).
	 */
	private String[] getXPath(String zoneName, String elementName, int index) {
		LocatorType locatorType = checkZoneAndElement(zoneName, elementName);
		winActiveWait(this.getSt());
		switch (locatorType) {
		case ELEMENT:
			return null;
		case COMPLEX:
			// if the zone has a defined element name for the current device type, return this name as xpath
			DeviceType deviceType = getUiHandler().getDeviceType();
			ImageElement zone = zoneController.findElement(zoneName, elementName);
			if (zone != null && zone.isNativeFor(deviceType) && zone.getNativeElementName(deviceType) != null) {
				return new String[] { "NATIVE", valueToXPath(zone.getNativeElementName(deviceType), null) };
			} else if (zone != null && zone.isWebElement()) {
				return new String[] { "WEB", valueToXPath(zone.getWebProperty() + "=" + zone.getWebValue(), null) };
			}
			return null;
		case NATIVE:
			return new String[] { "NATIVE", valueToXPath(elementName, null) };
		case WEB:
			return new String[] { "WEB", valueToXPath(elementName, null) };
		case COMPOSE:
			return null;
		case OCR:
			return null;
		default:
			return null;
		}
	}

	private String valueToXPath(String elementName, String mode) {
		if (elementName == null) {
			return null;
		}
		if (mode == null) {
			mode = "";
		}
		// if it is already an xpath, return it as is.
		if (elementName.toLowerCase().startsWith("xpath=")) {
			return elementName;
		}
		int ix = elementName.indexOf('=');
		// A name without "=" is matched against the text attribute.
		if (ix == -1) { // text only, no search mode.
			elementName = "xpath=//*[@text=" + XPathUtils.generateConcatForXPath(elementName) + " " + mode + "]";
		} else { // text with search mode.
			// A name starting with "/" that contains "=" is taken as a full path already and
			// returned unchanged, without the "xpath=" prefix.
			if (elementName.toLowerCase().startsWith("/")) { // can't fix elementName, already long path to element.
				return elementName;
			} else {
				String name = elementName.substring(ix + 1);
				String searchType = elementName.substring(0, ix);
				if ("text".equals(searchType)) {
					elementName = "xpath=//*[@" + searchType + "=" + XPathUtils.generateConcatForXPath(name) + " " + mode + "]";
				} else {
					elementName = "xpath=//*[@" + searchType + "='" + name + "' " + mode + "]";
				}
			}
		}
		return elementName;
	}

	@Override
	public int getElementCountInt(final String screenshotName, final String elementName, final Rectangle deviceRect) {
		return getElementCountInt(screenshotName, elementName, deviceRect, 1);
	}

	@Override
	public int getElementCountInt(final String screenshotName, final String elementName, final Rectangle deviceRect, int options) {
		// Bit 1 is always forced on, so callers cannot clear it even when passing options without
		// it.
		options |= 1;

		LocatorType locatorType;
		locatorType = checkZoneAndElement(screenshotName, elementName);

		getSt().setScreenshotOnce(getScreen(false));
		final DeviceControl uiHandler = getUiHandler();

		// COMPOSE locators cannot be counted, so -1 tells callers the count is unavailable.
		if (locatorType == LocatorType.COMPOSE) {
			return -1;
		} else if (locatorType == LocatorType.OCR) {
			if (!winActiveWait(getSt()) || !LicenseUtils.getLicenseHolder().isOcrEnabled()) {
				throw new InternalException(null, "Failed to operate OCR", InternalException.INTERNAL_ERROR);
			}
			return OcrHelper.getInstance().findText(elementName, getScreenInFullQuality(false).getImage(), deviceRect, ocrIgnoreKeySensitive, ocrZoom, ocrProcessAll, textColor != null,
					ocrTrainingPath, textColor, sensitivity, language, false, null, ignoreOcrRecommendation).length;

		} else if (locatorType == LocatorType.NATIVE) {
			winActiveWait(this.getSt());
			int count = 0;
			String finalElementName = fixElementName(uiHandler, ZoneType.NATIVE, elementName);
			// Only a name already in XPath form is evaluated against a fresh native dump; a null
			// dump leaves the count at 0.
			if (finalElementName != null && finalElementName.toLowerCase().startsWith("xpath=")) {
				if (finalElementName.toLowerCase().startsWith("xpath=")) {
					finalElementName = finalElementName.substring(6);
				}
				UiNode ttt = uiHandler.getNativeDump(CodeLoc.CL0125, new String[0]);
				if (ttt != null) {
					count = ElementFinder.getInstance().findByXPath(finalElementName, ttt, false, true).length;
				}
			} else {
				// Waits up to 2000 ms for the element first so that findElements sees a settled
				// screen; the wait result itself is not used.
				waitForElementInt("NATIVE", finalElementName, 0, 2000, getWindow(), LocatorType.NATIVE, options, null, textColor, null, CodeLoc.CL0013);
				final List result = uiHandler.findElements(null, finalElementName);

				if (result != null) {
					count = getElementsIn(result).size();
				}
			}

			return count;
		} else {
			if (locatorType == LocatorType.COMPLEX) {

				DeviceType deviceType = uiHandler.getDeviceType();
				// if the zone has a defined element name for the current device type, check if present
				final ImageElement zone = zoneController.findElement(screenshotName, elementName);
				if (zone != null && zone.isNativeFor(deviceType) && zone.getNativeElementName(deviceType) != null) {
					// The native wait is only a best effort before image identification, so any
					// failure here is ignored and identification still runs.
					try {
						waitForElementInt("NATIVE", zone.getNativeElementName(deviceType), 0, 2000, getWindow(), LocatorType.NATIVE, options, null, textColor, null,
								CodeLoc.CL0014);
					} catch (Throwable t) {
					}
				}
				SearchOutcome result = new ImageIdentifier().identify(zoneController, uiHandler, screenshotName, elementName, getScreen(false).getImage(), deviceRect, 0, true,
						6000L, false, true, language, false, null, project, defaultWebView, this);
				// The largest count among the image, native, text and web searches wins; a result
				// where all four are -1 is reported as 0 rather than as an error.
				int count = Math.max(Math.max(Math.max(result.imageCount, result.nativeCount), result.textCount), result.webCount);
				if (count == -1) {
					count = 0;
				}
				return count;
			} else if (locatorType == LocatorType.WEB) {
				String searchColumn = "text";
				int count = 0;
				String finalElementName = fixElementName(uiHandler, ZoneType.WEB, elementName);
				String xpathPrefix = "xpath=";
				if (finalElementName != null && finalElementName.toLowerCase().startsWith(xpathPrefix)) {
					String xpathExpression = finalElementName.substring(xpathPrefix.length());

					WebDumpFetcher webFetcher = HybridWebElement.createWebDump((Device) uiHandler, defaultWebView);
					DumpNode2 nativeDump = new DumpNode2(null, null);
					WebElementNode webDump = new WebElementNode(nativeDump, webFetcher, null);
					// Visibility and top position are marked on the web dump before evaluating, so
					// XPath predicates depending on them can match.
					IosDumpNode.markOnScreen(webDump, ((Device) uiHandler).getDeviceRectangle());
					IosDumpNode.markTopFromRoot(webDump);
					count = ElementFinder.getInstance().findByXPath(xpathExpression, webDump, false, true).length;
					return count;
				}
				String elementNameToFind = finalElementName;
				// A name such as "id=login" searches the id column for "login"; without "=" the
				// whole name is searched in the text column.
				int iEqualsIx = finalElementName.indexOf('=');
				if (-1 < iEqualsIx) {
					searchColumn = finalElementName.substring(0, iEqualsIx);
					elementNameToFind = finalElementName.substring(iEqualsIx + 1);
				}
				count = uiHandler.countWebElements(defaultWebView, 0, searchColumn, elementNameToFind);
				return count;
			} else {
				if (winActiveWait(getSt())) {
					return zoneController.countImageElements(getScreen(false).getImage(), elementName, screenshotName, getWindow());
				} else {
					throw new InternalException(null, "Failed to init device", InternalException.DEVICE_INTERACTION);
				}
			}
		}
	}

	public Map<String, ?> getElementCountIn(final String screenshotName, final String elementName, int searcIn, String boundaryAnchor,
			final String boundaryScreenshotName, final String boundaryElementName, final int xOffset, final int yOffset) {
		// The name passed through modifyElementNameIfNeeded is the searched element, not the
		// boundary one, despite the variable name.
		final String finalBoundaryElementName = modifyElementNameIfNeeded(elementName);
		setCommandLogLine(getSt(), "Count the number of times '" + boundaryElementName + " : " + boundaryScreenshotName + "' is found " + boundaryAnchor.toLowerCase()
				+ " relative to '" + finalBoundaryElementName + " : " + screenshotName + "'");

		final int count = getElementCountForInCmd(screenshotName, finalBoundaryElementName, boundaryAnchor, boundaryScreenshotName, boundaryElementName, xOffset, yOffset, searcIn);

		// Status is set true only for a non-negative count; -1 leaves whatever status was set
		// before.
		if (count > -1) {
			getSt().setStatus(true);
		}
		Map<String, Object> map = buildResponse(5);
		map.put("count", count);
		map.put("text", "Count: " + count);
		return map;
	}

	@Override
	public Map<String, ?> touchDown(final String screenshotName, String elementName, final int elementSearchTimeout) {
		elementName = modifyElementNameIfNeeded(elementName);
		setCommandLogLine(getSt(), "Hold Touch on element '" + elementName + "'" + ((screenshotName != null) ? " in zone " + screenshotName : ""));
		final int duration = 10000;
		try {
			checkStop();
			LocatorType locatorType = checkZoneAndElement(screenshotName, elementName);
			getSt().setElementLocation(
					waitForElementInt(screenshotName, elementName, elementSearchTimeout, duration, getWindow(), locatorType, 0, null, textColor, null, CodeLoc.CL0015));

			if (getSt().getElementLocation() != null) {
				final Point point = getSt().getElementLocation().getAnchor();
				getUiHandler().touchDown(point.x, point.y);
				getSt().setFound(true);
				getSt().setStatus(true);
			} else {
				getSt().setFound(false);
				getSt().setStatus(false);
			}
			// The response flags include the screen-change bit so a report image can be posted
			// after the touch.
			return buildResponse(5 | CHANGE_SCREEN_OPERATION);
		} catch (final Throwable t) {
			return buildExceptionResponse(t, "Failed to touch down on element.", 5);
		}
	}

	@Override
	public Map<String, ?> touchMove(final String screenshotName, String elementName, final int elementSearchTimeout) {
		elementName = modifyElementNameIfNeeded(elementName);
		setCommandLogLine(getSt(), "TouchMove to element '" + elementName + "'" + ((screenshotName != null) ? " in zone " + screenshotName : ""));
		final int duration = 10000;
		try {
			checkStop();

			LocatorType locatorType = checkZoneAndElement(screenshotName, elementName);
			getSt().setElementLocation(
					waitForElementInt(screenshotName, elementName, elementSearchTimeout, duration, getWindow(), locatorType, 0, null, textColor, null, CodeLoc.CL0016));

			if (getSt().getElementLocation() != null) {
				final Point point = getSt().getElementLocation().getAnchor();
				// The element is located before this check, so a touchMove without a prior
				// touchDown still spends the search time before failing.
				if (!getUiHandler().isTouchDown()) {
					throw new InternalException(null, "TouchDown should be performed before touchMove", InternalException.USER_INPUT_ERROR);
				}
				getUiHandler().touchMove(point.x, point.y);
				getSt().setFound(true);
				getSt().setStatus(true);
			} else {
				getSt().setFound(false);
				getSt().setStatus(false);
			}
			return buildResponse(5 | CHANGE_SCREEN_OPERATION);
		} catch (final Throwable t) {
			return buildExceptionResponse(t, "Failed to TouchMove to element.", 5);
		}
	}

	@Override
	public Map<String, ?> touchUp() {
		setCommandLogLine(getSt(), "Touch Up from last coordinate touched down.");
		try {
			if (!getUiHandler().isTouchDown()) {
				throw new InternalException(null, "TouchDown should be performed before touchUp", InternalException.USER_INPUT_ERROR);
			}
			getUiHandler().touchUp();
			getSt().setFound(true);
			getSt().setStatus(true);
			return buildResponse(5 | CHANGE_SCREEN_OPERATION);
		} catch (final Throwable t) {
			return buildExceptionResponse(t, "Failed to Touch Up from last coordinate touched down.", 5);
		}
	}

	@Override
	public Map<String, ?> touchDownCoordinate(final int x, final int y) {
		setCommandLogLine(getSt(), "Hold Touch down at X,Y coordinates related to the device screen");
		int realX = x;
		int realY = y;
		try {
			boolean apSwitched = winActiveWait(getSt());
			getSt().setScreenshotOnce(getScreen(true));
			if (apSwitched) {
				// The point shown in the report is offset by the application origin, while the
				// device is touched at the raw x and y.
				final Point anchor = new Point(appX + realX, appY + realY);
				// The offset point must fall inside the screen size, otherwise the touch is
				// rejected as user input error.
				if (new Rectangle(getUiHandler().getScreenSize2()).contains(anchor)) {
					// Builds a 9 by 9 marker centred on the point; for x=100, y=200 with a zero
					// origin the box starts at (96, 196).
					ImageRegionBuilder builder = RegionFactory.getInstance().forScreen(getScreen(true)).withAnchor(anchor).withDefaults().withHeight(9).withWidth(9)
							.withLocation(new Point(appX + realX - 4, appY + realY - 4));
					getSt().setElementLocation(builder.build());
					getUiHandler().touchDown(realX, realY);
					getSt().setStatus(true);
				} else {
					throw new InternalException(null, "The screen dimension doesn't contain the X, Y point", InternalException.USER_INPUT_ERROR);
				}
			} else {
				throw new InternalException(null, "Failed to winActiveWait", InternalException.UNKNOWN);
			}
		} catch (final Throwable t) {
			return buildExceptionResponse(t, "Failed to touch down at x: " + realX + ", y: " + realY);
		}
		// Flags 1 and 4 are always sent, plus the screen-change bit when it is enabled.
		return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
	}

}
