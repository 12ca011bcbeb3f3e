package com.torlelin.image.agent;

import com.torlelin.device.DeviceType;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.NoWebInspectorDetected;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.CodeLocation;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.UiNode;
import com.torlelin.device.screen.Screen;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.ImageElement;
import com.torlelin.image.ImageIdentifier;
import com.torlelin.image.ImageSearchService;
import com.torlelin.image.LocatorType;
import com.torlelin.image.SearchOutcome;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.wp.ClickHandler;
import com.torlelin.image.agent.wp.WpUiHandler;
import com.torlelin.image.finder.ElementFinder;
import com.torlelin.image.xpath.VisibilityLevel;
import com.torlelin.image.ocr.ImageDetection;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.imagestudio.loglevel.LogLevel;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectSettings;
import com.torlelin.utils.ThreadUtils;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.xpath.XPathExpressionException;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, ElementWaiter {

	/**
	 * Evaluated once when the class loads: 32 (bit 5) when report images are enabled, otherwise 0,
	 * so later setting changes have no effect here.
	 */
	private static final int SCROLL_TO_FIND_OPERATION = (ProjectModel.getInstance().isPostImagesInReportEnabled() ? 1 : 0) << 5;
	private static final Logger log = Logger.getLogger(Controller.class.getName());
	public static ControllerUI controllerUI = new NoOpImageListener();
	private boolean ignoreOcrRecommendation = false;
	private boolean ocrIgnoreKeySensitive = true;
	private ProjectSettings project = null;
	private String language = null;
	private String defaultWebView = null;
	private LanguageTranslator languageProperties = new LanguageTranslator();
	private ImageSearchService zoneController;
	private Integer opsTimeout = 10000;
	private int sensitivity = 0;
	private int ocrZoom = -1;
	private boolean ocrProcessAll = false;
	private String ocrTrainingPath = null;
	private String textColor = null;
	private boolean onDeviceXPath = false;

	@Override
	public Map<String, ?> verifyElementFound(String anchor, String identifier, int occurrence) {
		identifier = modifyElementNameIfNeeded(identifier);
		setCommandLogLine(getSt(), "Verify '" + identifier + "' is found in zone '" + anchor + "' index " + occurrence);
		try {
			LocatorType locatorType = checkZoneAndElement(anchor, identifier);
			if (winActiveWait(getSt())) {
				boolean useNclick = false;
				// The nclick: prefix is only stripped for WEB locators; for any other locator it
				// stays part of the identifier.
				if (identifier != null && identifier.toLowerCase().startsWith("nclick:")) {
					if (locatorType.equals(LocatorType.WEB)) {
						useNclick = true;
						identifier = identifier.substring("nclick:".length());
						log.debug("Will use nclick");
					}
				}
				anchor = checkEmptyZoneName(anchor);
				// The value 2 sets bit 2 of the option mask, which the int overload unpacks into
				// its fourth flag.
				int opts = useNclick ? 2 : 0;
				getSt().setElementLocation(waitForElementInt(anchor, identifier, occurrence, opsTimeout, getWindow(), locatorType, opts, null, textColor, null, CodeLoc.CL0077));
				getSt().setFound(getSt().getElementLocation() != null);
				getSt().setStatus(getSt().isFound());
				if (!getSt().isStatus()) {
					buildErrorMessage(getSt().getErrorMessage() != null ? getSt().getErrorMessage() : "Element " + identifier + " wasn't found");
				}
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error in finding element: " + identifier, 5);
		}
		// For zone "WEB" with a found element the flags become 5 | 32 = 37 when report images are
		// enabled; every other case returns flags 5.
		return "WEB".equalsIgnoreCase(anchor) && getSt().isFound() ? buildResponse(5 | SCROLL_TO_FIND_OPERATION) : buildResponse(5);
	}

	/**
	 * Translation is applied only once a project is set; before that, identifiers pass through
	 * unchanged.
	 */
	private String modifyElementNameIfNeeded(String identifier) {
		if (project == null) {
			return identifier;
		}

		if (languageProperties.hasTranslatableText(identifier)) {
			identifier = languageProperties.translateTemplate(identifier);
		}
		return identifier;
	}

	public Map<String, ?> verifyElementNotFound(String anchor, String identifier, int occurrence) {
		identifier = modifyElementNameIfNeeded(identifier);
		setCommandLogLine(getSt(), "Verify '" + identifier + "'" + (anchor != null ? " in zone " + anchor : "") + ", index: " + occurrence + ", is not found");
		try {
			LocatorType locatorType = checkZoneAndElement(anchor, identifier);
			if (winActiveWait(getSt())) {
				boolean useNclick = false;
				if (identifier != null && identifier.toLowerCase().startsWith("nclick:")) {
					if (locatorType.equals(LocatorType.WEB)) {
						useNclick = true;
						identifier = identifier.substring("nclick:".length());
						log.debug("Will use nclick");
					}
				}
				String ancName = checkEmptyZoneName(anchor);
				int opts = useNclick ? 2 : 0;
				// A 1 ms timeout gives one search pass and at most a short retry, so a not-found
				// check returns without waiting.
				getSt().setElementLocation(waitForElementInt(ancName, identifier, occurrence, 1, getWindow(), locatorType, opts, null, textColor, null, CodeLoc.CL0078));
				getSt().setFound(getSt().getElementLocation() != null);
				// Success means the element is absent: status follows isNotFound, not isFound.
				getSt().setStatus(getSt().isNotFound());
				if (!getSt().isStatus()) {
					getSt().setErrorMessage("Element " + identifier + " was found");
				} else {
					// Clears any exception left by the search so an absent element is not reported
					// as a failure.
					getSt().setException(null);
				}
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error in finding element: " + identifier, 5);
		}
		return buildResponse(5);
	}

	public Map<String, ?> waitForElement(String anchor, String element, int occurrence, int timeout) {
		CommandStatus status = new CommandStatus();
		try {
			// Runs on its own CommandStatus instead of the shared one, so the result is built from
			// that status.
			disableSt();
			ElementPosition pos = waitForElementPosition(anchor, element, occurrence, timeout, status, CodeLoc.CL0080);
			if (pos != null) {
				// Bounds are set only when a position came back; otherwise the response carries no
				// rectangle.
				status.setBounds(new Rectangle(pos.getLocation(), new Dimension(pos.getWidth(), pos.getHeight())));
			}
			return buildResponseWithSt(status, 5);
		} catch (Throwable e) {
			return buildExceptionResponseWithSt(status, e, "Failed to wait for element " + element, 5);
		}
	}

	ElementPosition waitForElementPosition(String zone, String identifier, int instance, int timeout, CommandStatus status, CodeLoc codeLoc) {
		checkStop();
		identifier = modifyElementNameIfNeeded(identifier);
		setCommandLogLine(status, "Wait for '" + identifier + "' in zone " + zone + ", timeout: " + timeout);
		LocatorType locatorType = checkZoneAndElement(zone, identifier);
		boolean useNclick = false;
		if (identifier != null && identifier.toLowerCase().startsWith("nclick:")) {
			if (locatorType.equals(LocatorType.WEB)) {
				useNclick = true;
				identifier = identifier.substring("nclick:".length());
				log.debug("Will use nclick");
			}
		}

		// Status is set to true even when nothing was found; callers read isFound, not the status,
		// for the outcome.
		if (winActiveWait(status)) {
			// The boolean order is useNclick, findVisibleOnly=false, isWindowSearch=useNclick,
			// legacyWindowSize=null, isDumpAnalysesType=false.
			status.setElementLocation(waitForElementInt(zone, identifier, instance, timeout, getWindow(), locatorType, false, null, this.textColor, useNclick, false, null, false, status, codeLoc));
			status.setFound(status.getElementLocation() != null);
			setStatusTextFound(status);
			status.setStatus(true);
		}

		return status.getElementLocation();
	}

	private void setStatusTextFound(CommandStatus status) {
		status.setText("Found: " + status.isFound() + (status.getErrorMessage() != null ? ". " + status.getErrorMessage() : ""));
	}

	public Map<String, ?> waitForElementToVanish(String anchor, String identifier, int occurrence, int timeout) {
		try {
			checkStop();
			identifier = modifyElementNameIfNeeded(identifier);
			setCommandLogLine(getSt(), "Wait for '" + identifier + "' in zone " + anchor + " to vanish, timeout: " + timeout);
			LocatorType locatorType = checkZoneAndElement(anchor, identifier);
			boolean useNclick = false;
			if (identifier != null && identifier.toLowerCase().startsWith("nclick:")) {
				if (locatorType.equals(LocatorType.WEB)) {
					useNclick = true;
					identifier = identifier.substring("nclick:".length());
					log.debug("Will use nclick");
				}
			}

			if (winActiveWait(getSt())) {
				long start = System.currentTimeMillis();
				while (true) {
					checkStop();
					int opts = useNclick ? 2 : 0;
					// A timeout of 0 makes each call a single search pass; this loop handles the
					// waiting itself.
					getSt().setElementLocation(waitForElementInt(anchor, identifier, occurrence, 0, getWindow(), locatorType, opts, null, textColor, null, CodeLoc.CL0081));
					// Found is reused to mean "vanished": true once the element is gone.
					if (getSt().getElementLocation() == null) {
						getSt().setFound(true);
						getSt().setStatus(true);
						break;
					}
					// On timeout the command still succeeds but reports Vanished: false.
					if (System.currentTimeMillis() - start > timeout) {
						getSt().setFound(false);
						getSt().setStatus(true);
						break;
					}
					// Back-off grows with elapsed time: up to 100 ms waits 100, 450 ms waits 400,
					// beyond 1000 ms waits 1000.
					long delay = 100;
					long now = System.currentTimeMillis() - start;
					if (now <= 100) {
						delay = 100;
					} else if (now > 1000) {
						delay = 1000;
					} else {
						delay = (now / 100) * 100;
					}
					ThreadUtils.sleep(delay);
				}
				getSt().setText("Vanished: " + getSt().isFound());
			}

		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to wait for element " + identifier, 5);
		}
		return buildResponse(5);

	}

	@Override
	public Map<?, Object> waitForElementToAppear(String zone, String elementName, int instance, int timeout, Rectangle tl, LocatorType locatorType, boolean useNclick, String
			textColor, boolean findVisibleOnly, boolean isWindow, Rectangle legacyWindowSize) {
		ElementPosition pos = waitForElementInt(zone, elementName, instance, timeout, tl, locatorType, useNclick, null,
				textColor, findVisibleOnly, isWindow, legacyWindowSize, false, getSt(), CodeLoc.CL0009);
		// Callers read the position under the key "pos"; the value is null when nothing was found.
		HashMap<String, Object> res = new HashMap<>();
		res.put("pos", pos);
		return res;
	}

	// Unpacks the option bits (1, 2, 4, 8) into the flags of the full overload
	final ElementPosition waitForElementInt(String zone, String elementName, int instance, int timeout, Rectangle tl, LocatorType locatorType, int opts,
							  ElementPosition innerAnchorPos, String textColor, Rectangle legacyWindowSize, CodeLocation codeLoc) {
		return waitForElementInt(zone, elementName, instance, timeout, tl, locatorType, (opts & 1) != 0, innerAnchorPos,
				textColor, (opts & 2) != 0, (opts & 4) != 0, legacyWindowSize,
				(opts & 8) != 0, getSt(), codeLoc);

	}

	private ElementPosition waitForElementInt(String zone, String identifier, int instance, int timeout, Rectangle tl, LocatorType locatorType, boolean useNclick, ElementPosition innerAnchorPos, String textColor, boolean
			findVisibleOnly, boolean isWindowSearch, Rectangle legacyWindowSize, boolean isDumpAnalysesType, CommandStatus status, CodeLocation codeLoc) {
		loginfo("waitForElementInt: z=" + zone + ", e=" + identifier + ", i=" + instance + ", t=" + timeout + ", " + locatorType);
		controllerUI.reportEvent("Test_Executor", "Waiting for element: " + identifier, LogLevel.Debug);
		DeviceControl uiHandler = getUiHandler();
		// Emulators get twice the time; for example 10000 ms becomes 20000 ms.
		if (uiHandler.isEmulator()) {
			timeout = timeout * 2;
		}
		DeviceType devType = uiHandler.getDeviceType();
		boolean withScreen = false;
		boolean reviseUsingTxt = false;
		// A screenshot is needed for image-based elements and for WEB and NATIVE; text-only or
		// screen-independent elements skip it.
		switch (locatorType) {
			case ELEMENT:
				List<ImageElement> result = zoneController.getElements(zone, identifier);
				if (result.size() > 0) {
					// Only the first matching element decides whether a screenshot and a text
					// revision are needed.
					withScreen = !result.get(0).isTextElement() && !result.get(0).isScreenIndependent();
					reviseUsingTxt = result.get(0).isTextElement() && !result.get(0).isTextResolved();
				}
				break;
			case COMPLEX:
				ImageElement element = zoneController.getElement(zone, identifier);
				if (element != null) {
					withScreen = !element.isTextElement() && !element.isScreenIndependent();
				}
				break;
			case WEB:
			case NATIVE:
				withScreen = true;
				break;
		}
		// Take screen-shot if needed
		status.setScreenshotOnce(getScreen(withScreen));
		String search = uiHandler.getIdentifierResolver(languageProperties).resolve(zone, identifier, uiHandler.getPlatform());
		ElementPosition result = null;
		String xpath;
		long start = System.currentTimeMillis();
		// Declared but not read in the loop shown.
		long lastWebXpathCall = -1;
		try {
			while (true) {
				checkStop();
				// The sleep at the end is based on how long this single pass took, not on total
				// elapsed time.
				long iterationStart = System.currentTimeMillis();
				switch (locatorType) {
					case ELEMENT:
						result = zoneController.findElement(search, zone, instance, tl, getScreen(withScreen).getImage());
						// On WP8 a hit is enriched with the UI element under its center so later
						// actions can target it.
						if (devType == DeviceType.WP8) {
							if (result != null && reviseUsingTxt) {
								WpUiHandler wpUiHandler = (WpUiHandler) uiHandler;
								UiNode rootNode = getDumpSearch(isDumpAnalysesType, wpUiHandler, codeLoc);

								ClickHandler wpClickHandler = new ClickHandler(wpUiHandler, result.getCenter(), false);
								HybridWebElement webElement = wpClickHandler.findElementAt(wpUiHandler.getElementTree(rootNode));
								if (webElement != null) {
									result.setWebElement(webElement);
								}

							}
						}
						break;
					case OCR:
						OcrHelper ocrHelper = OcrHelper.getInstance();
						ImageDetection[] found = ocrHelper.findText(modifyElementNameIfNeeded(search), getScreenInFullQuality(withScreen).getImage(), tl, ocrIgnoreKeySensitive
								, ocrZoom, ocrProcessAll, textColor != null, ocrTrainingPath, textColor, sensitivity, language, isWindowSearch, legacyWindowSize, ignoreOcrRecommendation);
						// Instance is a zero-based index into the OCR hits; an index past the last
						// hit leaves the result null and the loop retries.
						if (instance < found.length) {
							// Coordinates are shifted by the search window origin except for
							// window searches, which are already absolute.
							result = found[instance].toPosition(getScreenInFullQuality(withScreen), isWindowSearch ? 0 : tl.x, isWindowSearch ? 0 : tl.y);
							if (devType == DeviceType.WP8) {
								if (result != null) {
									WpUiHandler wpUiHandler = (WpUiHandler) uiHandler;
									UiNode rootNode = getDumpSearch(isDumpAnalysesType, wpUiHandler, codeLoc);
									ClickHandler wpClickHandler = new ClickHandler(wpUiHandler, result.getCenter(), false);
									HybridWebElement webElement = wpClickHandler.findElementAt(wpUiHandler.getElementTree(rootNode));
									if (webElement != null) {
										result.setWebElement(webElement);
									}

								}
							}
						}
						break;
					case COMPLEX:
						log.debug("(" + (System.currentTimeMillis() - start) + ") start identify");
						ImageIdentifier imageIdentifier = new ImageIdentifier();
						Screen s = getScreen(withScreen);
						SearchOutcome searchResult = imageIdentifier.identify(zoneController, uiHandler, zone, search, s == null ? null : s.getImage(), tl, instance, false, timeout, true, getWindow().equals(tl),
								language, isWindowSearch, legacyWindowSize, project, defaultWebView, this);
						if ((uiHandler.getDeviceType() == DeviceType.WP8) && (searchResult.hasPosition)) {
							result = searchResult.position;
						} else {
							if (devType == DeviceType.WP8) {
								if (result != null) {
									WpUiHandler wpUiHandler = (WpUiHandler) uiHandler;
									UiNode rootNode = getDumpSearch(isDumpAnalysesType, wpUiHandler, codeLoc);
									ClickHandler wpClickHandler = new ClickHandler(wpUiHandler, result.getCenter(), false);
									HybridWebElement webElement = wpClickHandler.findElementAt(wpUiHandler.getElementTree(rootNode));
									if (webElement != null) {
										result.setWebElement(webElement);
									}

								}
							}
						}
						log.debug("(" + (System.currentTimeMillis() - start) + ") end identify");
						// A failure here is only logged, so the loop keeps retrying until the
						// timeout.
						try {
							searchResult.screen = s;
							searchResult.xOffset = tl.x;
							searchResult.yOffset = tl.y;
							result = searchResult.computePosition();
							if (result == null) {
								throw new InternalException(null, "Element " + search + " was not found", InternalException.ELEMENT_IDENTIFICATION);
							}
						} catch (Throwable t) {
							logwarn("waitForElementInt", t);
						}
						break;
					case NATIVE: {
						// In legacy match mode a full-window rectangle becomes null, meaning no
						// restriction.
						tl = fixWindowByLegacyMode(tl);

						long analyzeTimeStart = System.currentTimeMillis();
						xpath = search;
						if (xpath != null && xpath.toLowerCase().startsWith(("xpath="))) {
							xpath = xpath.substring("xpath=".length());
							result = getIdleObjPositionByXpath(xpath, zone, instance, tl, isWindowSearch, legacyWindowSize, isDumpAnalysesType, codeLoc);
						} else if (xpath != null && xpath.toLowerCase().startsWith(("nixpath="))) {
							xpath = xpath.substring("nixpath=".length());
							UiNode listeners = checkMobileListeners(tl, zone, codeLoc, xpath);
							// Falls back to a forced dump that includes Safari web views when the
							// listeners give nothing to search.
							if (listeners == null || !listeners.hasChildren()) {
								listeners = getDumpSearch(isDumpAnalysesType, null,
										DumpOptions.builder().force(true).option("safari.webview.include", "true").build());
							}
							ElementFinder finder = ElementFinder.getInstance();
							result = finder.findElement(instance, tl, isWindowSearch, legacyWindowSize, xpath, listeners);
						} else {
							long timeToWait = 1000;
							// With a zero timeout the native lookup makes one attempt instead of
							// waiting up to 1000 ms.
							if (timeout == 0) {
								timeToWait = 0;
							}
							try {
								uiHandler.findNativeElement(null, xpath, instance, timeToWait, tl, isWindowSearch, legacyWindowSize);
								result = uiHandler.getLastFoundElement(true);
							} catch (ElementNotFoundException e) {
								// Not found is recorded as a message only; result stays null and
								// the loop retries.
								status.setErrorMessage("Native Element " + xpath + " was not found");
							}
						}
						assertElementDimension(result);
						long analyzeTimeEnd = System.currentTimeMillis();
						log.debug("Native analyze time: " + (analyzeTimeEnd - analyzeTimeStart));
						if (result == null) {
							loginfo("Native Element " + xpath + " was not found");
						}
						break;
					}
					case WEB:
						try {
							tl = fixWindowByLegacyMode(tl);
							String prefixMethod = "text";
							search = modifyElementNameIfNeeded(search);
							String postFixMethod = search;
							// Split at the first '=': "xpath=//a" gives method "xpath" and value
							// "//a"; with no '=' the method is "text" and the whole string is the
							// value.
							int idx = search.indexOf('=');
							if (idx >= 0) {
								prefixMethod = search.substring(0, idx);
								postFixMethod = search.substring(idx + 1);
							}

							if (isOnDeviceIdentification(prefixMethod, postFixMethod)) {
								result = getObjPositionByKVP(zone, search, instance, tl, findVisibleOnly, isWindowSearch, uiHandler, result, prefixMethod, postFixMethod, codeLoc);
								// Leaves only the switch, so the found check below still runs.
								break;
							}

							result = getIdleObjPositionByXpath(postFixMethod, zone, instance, tl, isWindowSearch, legacyWindowSize, isDumpAnalysesType, codeLoc);
						} catch (NoWebInspectorDetected | XPathListenerException e) {
							throw e;
						} catch (Throwable e) {
							logwarn("waitForElementInt ", e);
						}
						break;
					case COMPOSE:
						result = zoneController.findComposedElement(zone, search, instance, useNclick, tl, innerAnchorPos, getScreen(withScreen).getImage());
						break;
					default:
						throw new InternalException(null, "Unknown identification method " + locatorType, InternalException.USER_INPUT_ERROR);
				}
				// The first hit ends the wait; the timeout check only runs after a miss.
				if (result != null) {
					log.debug("Element identified: " + result.toString());
					controllerUI.reportEvent("Test_Executor",
							"Element found, (" + result.getPoint().x + "," + result.getPoint().y + "). Total search time is "
							+ (int) ((System.currentTimeMillis() - start) / 1000L) + " sec.",
							LogLevel.Debug);
					if (result.getLocation() != null) {
						uiHandler.displayTmpRectangle(new Rectangle(result.getLocation().x, result.getLocation().y, result.getWidth(), result.getHeight()));
					}
					break;
				}
				// Checked after the search, so even a timeout of 0 runs exactly one pass.
				if (System.currentTimeMillis() - start > timeout) {
					break;
				}
				long delay;
				long now = System.currentTimeMillis() - iterationStart;
				// A pass under 100 ms sleeps 100, over 1000 ms sleeps 1000, and otherwise as long
				// as the pass took; for example 300 ms sleeps 300.
				if (now < 100) {
					delay = 100;
				} else if (now > 1000) {
					delay = 1000;
				} else {
					delay = now;
				}
				ThreadUtils.sleep(delay);

			}
		} catch (StopException ex) {
			throw ex;
		} catch (XPathListenerException ex) {
			throw ex;
		} catch (Exception e) {
			// The offline check comes first, so a disconnected device is reported as such,
			// whatever the original error was.
			if (!verifyDeviceConnected(getAppTitle())) {
				throw new InternalException(e, "The device is offline", InternalException.DEVICE_INTERACTION);
			}
			log.error("Failed to wait for element", e);
			// A wrapped XPath syntax error gets a short message; the exception itself is not
			// stored.
			if (e.getCause() != null && e.getCause() instanceof XPathExpressionException) {
				status.setErrorMessage("Invalid XPath expression");
			} else {
				if (e instanceof NoWebInspectorDetected) {
					status.setErrorMessage(e.getMessage());
					status.setException(e);
				} else {
					// The exception is stored only when it has no message; otherwise only the
					// class name and message are kept.
					if (e.getMessage() != null) {
						status.setErrorMessage(e.getClass().getSimpleName() + ": " + e.getMessage());
					} else {
						status.setErrorMessage("Unexpected error in waiting for element: " + e.getClass().getSimpleName());
						status.setException(e);
					}
				}
			}
		}
		log.debug("(" + (System.currentTimeMillis() - start) + ") end wait");
		// Null means not found within the timeout or the search failed; the details are in status.
		return result;
	}
	@Deprecated
	private Rectangle fixWindowByLegacyMode(Rectangle tl) {
		// A search area equal to the whole window is turned into null only in legacy mode; other
		// areas are kept.
		if (VisibilityLevel.LEGACY_MODE.equals(ElementFinder.getInstance().getMatchMode())) {
			if (getWindow().equals(tl)) {
				tl = null;
			}
		}
		return tl;
	}

	/**
	 * Every method except xpath is resolved on the device. An xpath is resolved on the device only
	 * when onDeviceXPath is set and the expression uses none of the listed attributes.
	 */
	private boolean isOnDeviceIdentification(String prefixMethod, String postFixMethod) {
		boolean onDevice = true;
		if (prefixMethod != null && prefixMethod.toLowerCase().startsWith(("xpath"))) {
			onDevice = false;
			if (onDeviceXPath) {
				log.info("On device XPath was set to true");
				onDevice = postFixMethod != null ? true : false;
				if (postFixMethod != null && (postFixMethod.contains("@onScreen") || postFixMethod.contains("@top") || postFixMethod.contains("@css") ||
						postFixMethod.contains("@width") || postFixMethod.contains("@height") || postFixMethod.contains("@x") || postFixMethod.contains("@y") ||
						postFixMethod.contains("@hidden") || postFixMethod.contains("@text") || postFixMethod.contains("@nodeName"))) {
					log.info("Will not use on device XPath due to xpath competabilities");
					onDevice = false;
				}
			}
		}
		return onDevice;
	}

}
