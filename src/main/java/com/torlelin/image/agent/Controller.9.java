package com.torlelin.image.agent;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.AbstractIosDevice;
import com.torlelin.device.AdbDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.IosDevice;
import com.torlelin.device.NoWebInspectorDetected;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.ElementImage;
import com.torlelin.image.ElementRef;
import com.torlelin.image.ImageSearchService;
import com.torlelin.image.LocatorType;
import com.torlelin.image.OperationResult;
import com.torlelin.image.OperationType;
import com.torlelin.image.agent.appiphone.IPhoneHandler;
import com.torlelin.image.agent.wp.ClickHandler;
import com.torlelin.image.agent.wp.WpUiHandler;
import com.torlelin.image.agent.wp.element.WPElement;
import com.torlelin.image.region.RegionValidator;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.utils.ThreadUtils;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class Controller implements ControllerInterface, ElementWaiter {
	
	/**
	 * Bit 1 (value 2) of the response mask is set only when posting images in the report is
	 * enabled, and it is fixed once at class load. Responses combine it with bits 0 and 2, so the
	 * mask is 7 with images enabled and 5 without.
	 */
	private static final int CHANGE_SCREEN_OPERATION = (ProjectModel.getInstance().isPostImagesInReportEnabled() ? 1 : 0) << 1;
	private static final Logger log = Logger.getLogger(Controller.class.getName());

	private ImageSearchService zoneController;
	private int currentWindowId = -1;

	private int defaultClickDownTime = 100;
	
	private Integer opsTimeout = 10000;
	
	/**
	 * When true, or when the iOS action-fire property is set, iOS typing with a connected keyboard
	 * wraps the text in a typed space and backspace.
	 */
	private boolean elementSendTextWithBackSpaceBefore = false;
	
	private UiNode lastDumpKeybord;
	private String textColor = null;
	private boolean hybridClick = false;

	/**
	 * Keeps only the elements whose bounds fall inside the region validated for the current window
	 * title. A null list gives an empty result. The window is attached first when no title is set
	 * yet, so that the region check has a title to match.
	 */
	private List<WebElement> getElementsIn(List<WebElement> elems) {
		List<WebElement> res = new LinkedList<WebElement>();
		if (elems != null) {
			for (WebElement el : elems) {
				Rectangle r = new Rectangle(el.getLocation().x, el.getLocation().y, el.getSize().getWidth(), el.getSize().getHeight());
				boolean checkActiveWindow = false;
				if (getSt().getTitle() ==  null) {
					getSt().setWindow(getWindow());
				}
				if (RegionValidator.getInstance().isInRegion(getSt().getTitle(), r, checkActiveWindow)) {
					res.add(el);
				}
			}
		}
		
		return res;
	}

	
	/**
	 * Exactly 2000 ms of mouse-down time is reported as a long click. An "nclick:" or "rclick:"
	 * prefix, matched case-insensitively, is stripped from the element name before the search. Any
	 * Throwable becomes an error response with code 5.
	 */
	private Map<String, ?> clickInt(String zone, String element, int index, int count, int xOffset, int yOffset, boolean oneClkperTest, int mouseDownTime, CodeLocatable codeLocation) {
		
		String xOffsetStr = "";
		String yOffsetStr = "";
		if (xOffset != 0) {
			xOffsetStr = ", x: " + xOffset;
		}
		
		if (yOffset != 0) {
			yOffsetStr = ", y: " + yOffset;
		}
		
		// Only the exact value 2000 is logged as a long click, so 1999 or 2001 is logged as a
		// plain click.
		boolean longClick = 2000 == mouseDownTime;
				
		String modElement = modifyElementNameIfNeeded(element);
		
		setCommandLogLine(getSt(), (longClick ? "Long click '" : "Click '" ) + modElement + "'" + (zone != null ? " in zone " + zone : "") + ", index: " + index + ", click count: " + count + xOffsetStr + yOffsetStr);
		
		try {
			LocatorType reco = checkZoneAndElement(zone, modElement);
			if (winActiveWait(getSt())) {
				zone = checkEmptyZoneName(zone);
				getSt().setStatus(true);
				
				boolean nclick = false;
				boolean rclick = false;
				
				// The prefix is checked before the hybrid flag, so an explicit "nclick:" or
				// "rclick:" wins over hybrid mode.
				if (modElement != null && modElement.toLowerCase().startsWith("nclick:")) {
					nclick = true;
					modElement = modElement.substring("nclick:".length());
					log.debug("Will use nclick");
				} else if (modElement != null && modElement.toLowerCase().startsWith("rclick:")) {
					rclick = true;
					modElement = modElement.substring("rclick:".length());
					log.debug("Will use rclick");
				} else if (hybridClick) {
					nclick = true;
					log.debug("Will use hybrid click");
				}
				
				DeviceControl dc = getUiHandler();
				
				// On a WP handler, a hold longer than 1000 ms on a native or complex element
				// becomes a right click. For example, 1500 ms takes the rclick path.
				if (mouseDownTime > 1000 && (LocatorType.NATIVE == reco || LocatorType.COMPLEX == reco) && dc instanceof WpUiHandler) {
					rclick = true;
				}
				
				// Web-click wait type 2 is passed only for an explicit or hybrid nclick on a WEB
				// element. Every other case uses wait type 0.
				boolean nativeWebClick = nclick && reco.equals(LocatorType.WEB);
				int webClickWaitType = nativeWebClick ? 2 : 0;
				getSt().setElementLocation(waitForElementInt(zone, modElement, index, opsTimeout, getWindow(), reco, webClickWaitType, null, textColor, null, codeLocation));
				
				if (getSt().getElementLocation() == null) {
					
					// A missing web inspector is rethrown so the outer catch reports it. Any other
					// miss falls back to the zone location and is reported as not identified,
					// without throwing.
					if (getSt().getException() != null && getSt().getException() instanceof NoWebInspectorDetected) {
						throw getSt().getException();
					}
					
					getSt().setElementLocation(zoneController.findZoneElement(zone, getWindow()));
					getSt().setStatus(false);
					buildElementNotIdentifiedErrorMessage(modElement, zone);
				} else {					
					if (hybridClick) {
						if (getSt().getElementLocation().getElement() != null) {
							getSt().getElementLocation().getElement().click();
						} else {
							OperationResult opRes = ((WebElementNode) getSt().getSearchElement()).performOperation((Device)dc, OperationType.WEB_CLICK);
							getSt().setStatus(!opRes.isError());
						}
						
						// The hybrid click returns here, so none of the device-specific click
						// paths below run.
						return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4); 
					}
					
					if (LocatorType.WEB == reco && dc.isWebInspectable()) {
						nclick = true;
					}
					
					// Java precedence reads this as (!supportsHybrid && !nclick) || rclick, so a
					// right click always goes through internalClick.
					if (!dc.supportsHybridClick() && !nclick || rclick) {
						internalClick(false, rclick, xOffset, yOffset, oneClkperTest, count, mouseDownTime);
					} else if (dc instanceof AdbDevice && !((AdbDevice)dc).isSoundEnabled()) {
						Point p = getSt().getElementLocation().getAnchor();
						// check if there is a visible element
						((AdbDevice)dc).findElementTimed("class", "android.view.View", 0, 1000L, null, false, null);
						((AdbDevice)dc).executeNativeCommand("clicknative:" + p.x + "," + p.y, null);
					} else if (getSt().getElementLocation().getElement() != null) {
						if (xOffset != 0 || yOffset != 0) {							
							// On non-WP8 devices the offset is passed to the element as a special
							// attribute. On WP8 the element at the offset point is looked up
							// first, and the attribute is used only when nothing is found there.
							if (dc.getDeviceType() != DeviceType.WP8) {
								getSt().getElementLocation().getElement().getAttribute("set.click.offset:" + xOffset + "," + yOffset);
							} else {
								WpUiHandler wph = (WpUiHandler) dc;
								UiNode node = wph.findUiNode(CodeLoc.CL0135, new String[0]);
								ClickHandler ch = new ClickHandler((WpUiHandler)dc, new Point(getSt().getElementLocation().getAnchor().x + xOffset, getSt().getElementLocation().getAnchor().y + yOffset), false);
								HybridWebElement findElementAt = ch.findElementAt(wph.collectElements(node));
								if (findElementAt != null) {									
									getSt().getElementLocation().setElement(findElementAt);
								} else {
									getSt().getElementLocation().getElement().getAttribute("set.click.offset:" + xOffset + "," + yOffset);
								}
							}
						}
						
						getSt().showSight(getSt().getElementLocation().getAnchor().x + xOffset, getSt().getElementLocation().getAnchor().y + yOffset, dc);
						getSt().getElementLocation().getElement().click();						
					} else if (dc.getDeviceType() == DeviceType.WP8 && getSt().getSearchElement() != null && !(getSt().getSearchElement() instanceof WebElementNode) && !"web".equalsIgnoreCase(zone)) {
						WPElement el = ((WpUiHandler)dc).findWpElement(getSt().getSearchElement(), 0);
						el.getAttribute("set.click.offset:" + xOffset + "," + yOffset);
						el.click();						
					} else {
						// fall back to an internal click
						internalClick(false, rclick, xOffset, yOffset, oneClkperTest, count, mouseDownTime);
					}
				}
			}
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to click '" + modElement + "'", 5);
		}

		return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
	}

	@Override
	public Map<String, ?> elementSendText(String zone, String elementName, int idx, String txt) {
		try {
			elementName = modifyElementNameIfNeeded(elementName);
			setCommandLogLine(getSt(), "Send text " + txt + " to element " + zone + ":" + elementName + "[" + idx + "]");
			String encText = encryptConvert(txt);
			LocatorType reco = checkZoneAndElement(zone, elementName);
			
			winActiveWait(getSt());
			getSt().setScreenshotOnce(getScreen(true));
			zone = checkEmptyZoneName(zone);
						
			String searchedElement = elementName;
			DeviceControl dc = getUiHandler();
			
			boolean transformedToNative = false;
			boolean isIosDevice = DeviceUtils.isIosDevice(dc);
			
			// A COMPLEX element becomes native when it supports the device type. Otherwise it
			// becomes WEB, using its web locator as "name=value". If it has neither, this is a
			// user-input error.
			if (LocatorType.COMPLEX == reco) {
				ElementImage elm = zoneController.findZoneElement(zone, elementName);
				DeviceType deviceType = dc.getDeviceType();
				if (!elm.supportsDeviceType(deviceType) && !elm.hasWebLocator()) {
					throw new InternalException(null, "No native/web values for element: " + elementName, InternalException.USER_INPUT_ERROR);					
				}
				
				transformedToNative = elm.supportsDeviceType(deviceType);
				if (!transformedToNative && elm.hasWebLocator()) {					
					reco = LocatorType.WEB;				
					zone = "WEB";				
					elementName = elm.getWebLocatorName() + "=" + elm.getWebLocatorValue();
					searchedElement = elementName;
				} else {
					// A native value that already contains '=' is used as the full locator.
					// Otherwise the locator name and value are joined with '='.
					if (elm.getLocatorValue(deviceType).contains("=")) {
						searchedElement = elm.getLocatorValue(deviceType);
					} else {
						searchedElement = elm.getLocatorName(deviceType) + "=" + elm.getLocatorValue(deviceType);
					}
				}
				
			}

			// on iOS, native elements described with xpath first try the dedicated send-text path
			boolean isAppBuildMacOS13Plus = isIosDevice
					&& ((transformedToNative || (LocatorType.NATIVE == reco)) &&
							elementName != null && (elementName.toLowerCase().startsWith("xpath=") || elementName.toLowerCase().startsWith("//"))) 
							&& ((IosDevice)dc).isDirectTypingAvailable();

			// A null result from this path means it did not complete, so execution falls through
			// to the generic retry loop.
			if (isAppBuildMacOS13Plus) {
				Map<String, ?> res = tryElementSendTextWithPaltielX(zone, elementName, idx, encText, searchedElement);
				if (res != null) {
					return res;
				}
			}
			
			final int attemptsCount = 5;
			for (int i = 0; i < attemptsCount; i++) {
				if (LocatorType.NATIVE == reco || LocatorType.COMPLEX == reco) {
					getSt().setElementLocation(waitForElementInt("NATIVE", searchedElement, idx, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0023));
					if (getSt().getElementLocation() != null) {
						boolean hasElementAttribute = getSt().hasSearchElementAttribute();
						ElementRef currrent = null;

						boolean androidPlatform = dc.getDeviceType() == DeviceType.ANDROID;						
						
						// The located element is saved before the UIFieldEditor search replaces
						// the location, and it is restored after typing so the reported location
						// is the target element.
						currrent = getSt().getElementLocation().copy();
						boolean uiFieldDetected = false;
						// On iOS, a plain locator that does not start with "class=" is tapped, and
						// then UIFieldEditor is awaited. A second tap on the saved anchor is made
						// before giving up with an identification error.
						if (isIosDevice && !hasElementAttribute && !searchedElement.startsWith("class=")) {
							dc.clickInWindow(getAppTitle(), currentWindowId, getSt().getElementLocation().getAnchor().x,
									getSt().getElementLocation().getAnchor().y, 1, false, defaultClickDownTime);
							getSt().setElementLocation(waitForElementInt("NATIVE", "class=UIFieldEditor", 0, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0024));
							
							if (getSt().getElementLocation() == null) {
								log.warn("Failed to find UIFieldEditor will go for second try");
								dc.clickInWindow(getAppTitle(), currentWindowId, currrent.getAnchor().x, currrent.getAnchor().y, 1, false, defaultClickDownTime);
								getSt().setElementLocation(waitForElementInt("NATIVE", "class=UIFieldEditor", 0, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0025));
								if (getSt().getElementLocation() == null) {
									throw new InternalException(null, "UIFieldEditor could not be identified", InternalException.ELEMENT_IDENTIFICATION);
								}
							}
							
							// reset the error state left by the UIFieldEditor search
							getSt().setException(null);
							getSt().setErrorMessage(null);
							uiFieldDetected = true;
							
							// The 750 ms pause lets the field editor settle before typing starts.
							ThreadUtils.sleep(750);
						}

						if (hasElementAttribute && isIosDevice) {
							dc.clickInWindow(null, -1, getSt().getElementLocation().getAnchor().x, getSt().getElementLocation().getAnchor().y, 1, false, defaultClickDownTime);
							// The 100 ms pause after tapping is skipped when the device accepts
							// scale 9.0.
							if (!((IosDevice)dc).isScaleAccepted(9.0)) {
								ThreadUtils.sleep(100);
							}
							
							dc.typeText(encText, null, -1, false, 0, 0);
							
						} else if (getSt().getSearchElement() != null) {
							OperationResult result = dc.performOperation(getSt().getSearchElement(), OperationType.SEND_TEXT, encText);
							
							// The loop counter is read here as a 0-based try index, so the Android
							// give-up happens only when i equals 4.
							if (result.isError()) {
								if (androidPlatform && i == attemptsCount - 1) {
									getSt().setStatus(false);
									getSt().setErrorMessage("Failed to send text to '" + elementName + "'. " + result.isError());
									return buildResponse(5);
								}
								
								ThreadUtils.sleep(500);
								continue;
							}
						} else if (isIosDevice && ((IosDevice)dc).isKeyboardConnected()) {
							if (!uiFieldDetected) {
								dc.clickInWindow(null, -1, getSt().getElementLocation().getAnchor().x, getSt().getElementLocation().getAnchor().y, 1, false, defaultClickDownTime);
								ThreadUtils.sleep(250);
							}
							
							if (elementSendTextWithBackSpaceBefore || StudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.IOS_ELEMENTSENDTEXT_ACTION_FIRE)) {
								/* type a space and erase it with bksp before and after typing the text */
								dc.typeIntoElement(" ", this, getSt().getElementLocation());
								dc.typeText("{bksp}", null, -1, false, 0, 0);
								dc.typeIntoElement(encText + " ", this, getSt().getElementLocation());
								ThreadUtils.sleep(250);
								dc.typeText("{bksp}", null, -1, false, 0, 0);
							} else { 
								dc.typeIntoElement(encText, this, getSt().getElementLocation());
							}
						} else {
							dc.typeIntoElement(encText, this, getSt().getElementLocation());
						}
						
						getSt().setElementLocation(currrent);

						getSt().setStatus(true);
						getSt().setFound(true);
						
						return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
					} else {
						getSt().setStatus(false);
						getSt().setFound(false);
						buildElementNotIdentifiedErrorMessage(elementName, zone);
						break;
					}
					
				} else if (LocatorType.WEB == reco) {				
					boolean nativeWebClick = false;
					if (elementName != null && elementName.toLowerCase().startsWith("nclick:")) {
						nativeWebClick = true;
						elementName = elementName.substring("nclick:".length());
						log.debug("Will use nclick");
					}
					
					getSt().setElementLocation(waitForElementInt("WEB", elementName, idx, opsTimeout, getWindow(), LocatorType.WEB, nativeWebClick ? 2 : 0, null, textColor, null, CodeLoc.CL0082));
					if (getSt().getElementLocation() != null) {
						
						if (getSt().getSearchElement() != null) {
						
							OperationResult operationResult = ((WebElementNode)getSt().getSearchElement()).performOperation((Device) dc, OperationType.SEND_TEXT, encText);
							if (operationResult.isError()) {
								ThreadUtils.sleep(500);
								continue;
							}
							
							getSt().setFound(true);
							getSt().setStatus(true);
						} else {
							// A web element with no search node is typed into through WebDriver
							// directly, and the status is set true while found is set false.
							getSt().getElementLocation().getElement().sendKeys(encText);
							getSt().setFound(false);
							getSt().setStatus(true);
						}
					} else {
						getSt().setStatus(false);
						getSt().setFound(false);
						buildElementNotIdentifiedErrorMessage(elementName, zone);
					}
					
					return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
					
				} else {
					throw new InternalException(null, "The ElementSendText command is supported only for Native\\Web recognition methods.", InternalException.USER_INPUT_ERROR);
				}
			}

		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to send text to '" + elementName + "'", 5);
		}

		return buildResponse(5);
	}

	/**
	 * This is the iOS direct-typing path. It returns a response when it completes, or null when it
	 * cannot pick a selection point so the caller can fall back. The text is pasted with typing
	 * when the element overlaps the on-screen keyboard.
	 */
	private Map<String, ?> tryElementSendTextWithPaltielX(String zone, String elementName, int idx, String txt,
			String searchedElementValue) {
		boolean pasteWithTyping = false;
		Device dc = (Device) getUiHandler();
		
		int backspacesShift = 0;
		
		boolean xSelection = true;
		
		ElementRef elmToClick = waitForElementInt("NATIVE", searchedElementValue, idx, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0026);
		getSt().setElementLocation(elmToClick);
		if (dc.isScreenOn()) {
			ElementRef kb = ((AbstractIosDevice)dc).findKeyboardElement(this.lastDumpKeybord);
			if (elmToClick != null && kb != null && elmToClick.asRectangle().intersects(kb.asRectangle())) {
				pasteWithTyping = true;
			}
		}
		
		
		// Clearing runs when the search has no element attribute or the text is empty. Empty text
		// on a device with screen scale 10.0 or more only taps the element and succeeds.
		if (!getSt().hasSearchElementAttribute() || txt != null && txt.isEmpty()) {
			if (elmToClick == null) {
				getSt().setStatus(false);
				getSt().setFound(false);
				buildElementNotIdentifiedErrorMessage(elementName, zone);
				return buildResponse(5);
			}
			
			if (txt != null && txt.isEmpty() && 10.0 <= dc.getScreenScale()) {
				getSt().showSight(elmToClick.getAnchor().x, elmToClick.getAnchor().y, dc);
				((IPhoneHandler)dc).tapAtPoint(getSt().getSightPoint(), pasteWithTyping, defaultClickDownTime);
				getSt().setStatus(true);
				getSt().setFound(true);
				return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
			}
			
			boolean charsCountGranted = false;
			if (getSt().getSearchElement() != null) {
				getSt().showSight(elmToClick.getAnchor().x, elmToClick.getAnchor().y, dc);
				String value = getSt().getSearchElement().getPropertyValue("value");
				if (value == null) {
					value = getSt().getSearchElement().getPropertyValue("text");
				}

				// A known current value is deleted by typing that many backspaces before the new
				// text is entered. For example, "abc" gives a backspacesShift of 3.
				charsCountGranted = value != null;
				if (charsCountGranted) {
					backspacesShift = value.length();
					int backspacePadding = 3;
					((IPhoneHandler)dc).typeCharacters(backspacesShift, "", defaultClickDownTime, getSt().getSightPoint(), 2, pasteWithTyping);
				}
			}

			// With no value on the element, the parent's value is tried and the sight is moved to
			// the parent's center. For a parent rect (10, 20, 100, 40) the center is (60, 40). If
			// no value is found there either, the selection is dropped and null is returned.
			if (!charsCountGranted && lastDumpKeybord != null) {
				UiNode parent = getSt().getSearchElement().getParent();
				if (null != parent) {
					String value = parent.getPropertyValue("value");
					if (value == null) {
						value = getSt().getSearchElement().getPropertyValue("text");
					}
					
					Rectangle parentRect = parent.getVisibleBounds();
					Point parentCenter = new Point(parentRect.x + parentRect.width / 2, parentRect.y + parentRect.height / 2);
					getSt().showSight(parentCenter.x, parentCenter.y, dc);
					
					if (value != null) {
						backspacesShift = value.length();
						int backspacePadding = 3;
						((IPhoneHandler)dc).typeCharacters(backspacesShift, "", defaultClickDownTime, getSt().getSightPoint(), 2, pasteWithTyping);
					} else {
						xSelection = false;
					}
				}
			}
		}

		if (xSelection) {
			if (((AbstractDevice)dc).isScreenOn()) {
				// The element is found again here because clearing may have moved it or changed
				// the keyboard overlap.
				elmToClick = waitForElementInt("NATIVE", searchedElementValue, idx, opsTimeout, getWindow(), LocatorType.NATIVE, 0, null, textColor, null, CodeLoc.CL0027);
				ElementRef kb = ((AbstractIosDevice)dc).findKeyboardElement(this.lastDumpKeybord);
				if (elmToClick != null && kb != null && elmToClick.asRectangle().intersects(kb.asRectangle())) {
					pasteWithTyping = true;
				}
			}
			
			getSt().setElementLocation(elmToClick);
			getSt().showSight(elmToClick.getAnchor().x, elmToClick.getAnchor().y, dc);
			
			((IPhoneHandler)dc).typeCharacters(backspacesShift, txt, defaultClickDownTime, getSt().getSightPoint(),
					1, 
					pasteWithTyping);

			getSt().setStatus(true);
			getSt().setFound(true);

			
			return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
		}
		
		return null;
	}

	
}
