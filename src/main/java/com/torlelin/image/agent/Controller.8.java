package com.torlelin.image.agent;

import com.torlelin.device.Device;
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
import com.torlelin.image.ImageRegion;
import com.torlelin.image.ImageRegionBuilder;
import com.torlelin.image.ImageSearchService;
import com.torlelin.image.LocatorType;
import com.torlelin.image.SearchOutcome;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.commands.multitouch.GestureNotStartedException;
import com.torlelin.image.agent.commands.multitouch.gesture.GestureSequence;
import com.torlelin.image.agent.commands.multitouch.gesture.TouchAction;
import com.torlelin.image.agent.commands.multitouch.gesture.events.CoordinateIndependentEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.OffsetZoneEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.PointEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.WaitEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.events.ZoneEvent;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.imagestudio.commands.Direction;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.ProjectSettings;
import com.torlelin.licenseutil.LicenseUtils;
import com.torlelin.ui.element.FiniteLine;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

/**
 * {@link ControllerInterface} implementation.
 */
public class Controller implements ControllerInterface, ElementWaiter {
	
	// operations
	private final static int CHANGE_SCREEN_OPERATION = (ProjectModel.getInstance().isPostImagesInReportEnabled()
			? 1 : 0) << 1;
	private static final Logger log = Logger.getLogger(Controller.class.getName());
	
	private ProjectSettings project = null;
	private String language = null;
	private String defaultWebView = null;
	
	private boolean nonGestureCommandExecutedDuringGestureBuilding = false;
	private boolean ignoreOcrRecommendation = false;
	private boolean webAutoScroll = true;
	private boolean ocrIgnoreKeySensitive = true;
	
	private GestureSequence multiGesture;
		
	private int appX = -1;
	private int appY = -1;
	private int sensitivity = 0;
	private int ocrZoom = -1;
	private boolean ocrProcessAll = false;
	private String ocrTrainingPath = null;
	private String textColor = null;
	private ImageSearchService zoneController;
	

	@Override
	public Map<String,?> touchMoveCoordinate(final int x, final int y) {
		setCommandLogLine(getSt(), "Move from last Touched down element/coordinate to specified coordinate location");
		try {
			final boolean active = winActiveWait(getSt());
			// The screenshot is taken before the activity check, so a failed step still has an
			// image attached.
			getSt().setScreenshotOnce(getScreen(true));
			if (!active) {
				throw new InternalException(null, "Failed to winActiveWait", InternalException.UNKNOWN);
			}
			// The caller's x and y are relative to the application, so appX and appY are added to
			// get a screen point.
			Point screenPoint = new Point(this.appX + x, this.appY + y);
			Rectangle screenDimension = new Rectangle(getUiHandler().getScreenDimension());

			if (!screenDimension.contains(screenPoint)) {
				throw new InternalException(null, "The screen dimension doesn't contain the X, Y point",
						InternalException.USER_INPUT_ERROR);
			}

			// 9x9 region centered on the target point
			ImageRegionBuilder imgRe = ImageRegion.builder().withScreen(getScreen(true)).withAnchor(screenPoint).anchorToCenter();
			imgRe = imgRe.withHeight(9).withWidth(9);
			// Shifting the origin back by 4 centres the 9x9 box on the target, so it spans x-4 to
			// x+4. For example, a target at 100 gives columns 96 to 104.
			imgRe = imgRe.withLocation(new Point(this.appX + x - 4, this.appY + y - 4));
			getSt().setElementLocation(imgRe.build());
			// The touch-down check runs after the element location is recorded, so the report
			// marks the requested point even when the move is rejected.
			if (!getUiHandler().isTouchDown()) {
				throw new InternalException(null, "TouchDown should be performed before touchMove",
						InternalException.USER_INPUT_ERROR);
			}
			getUiHandler().touchMove(screenPoint.x, screenPoint.y);
			getSt().setStatus(true);
		} catch (final Throwable e) {
			return buildExceptionResponse(e, ("Failed to touch move to x: " + x + ", y: " + y));
		}
		// The flags combine to 5, or to 7 when posting images in the report is enabled, because
		// CHANGE_SCREEN_OPERATION is then 1 << 1 = 2.
		return buildResponse(1 | Controller.CHANGE_SCREEN_OPERATION | 4);
	}
	
	@Override
	public Map<String, ?> startMultiGesture(final String gestureName) {
		checkStop();
		// Only one gesture can be built at a time. It is cleared only when performMultiGesture
		// reaches performGesture.
		if (null != multiGesture) {
			getSt().setStatus(false);
			final String exceptionMessage = "A previous multi gesture has not been performed yet.\n" +
			  "Please finish previous multi gesture before starting a new one.";
			log.error("Gesture can't be started, since a previous gesture hasn't been performed yet.");
			
			return buildExceptionResponse(new InternalException(null, exceptionMessage,
					InternalException.USER_INPUT_ERROR), exceptionMessage);
		}
		// A null or empty name is replaced, so the log line and the later perform message always
		// have a name.
		String nameToSet = (null != gestureName && !gestureName.isEmpty()) ? gestureName : "Unnamed gesture";
		multiGesture = new GestureSequence(nameToSet);
		final String commandLog = "Start gesture steps - " + nameToSet;
		setCommandLogLine(getSt(), commandLog);
		getSt().setStatus(true);
		return buildResponse(0);
	}

	@Override
	public Map<String, ?> performMultiGesture() {
		checkStop();
		final String errorMessage;

		if (null == multiGesture) {
			getSt().setStatus(false);
			errorMessage = "Gesture can't be performed, since it was not started!";
			setCommandLogLine(getSt(), errorMessage);
			getSt().setErrorMessage(errorMessage);
			log.error(errorMessage);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture should be started before it's performed.");
		} else if (nonGestureCommandExecutedDuringGestureBuilding) {
			// The flag is reset here, but the gesture itself stays open, so the next perform call
			// can run it.
			nonGestureCommandExecutedDuringGestureBuilding = false;
			getSt().setStatus(false);
			errorMessage = "Gesture not performed - non-gesture commands are not allowed " +
					"between start- and perform- gesture commands.";
			setCommandLogLine(getSt(), "Gesture not performed");
			getSt().setErrorMessage(errorMessage);
			return buildExceptionResponse(new InternalException(null, errorMessage,
					InternalException.USER_INPUT_ERROR), errorMessage);
		}

		log.debug("Perform Gesture command - will get position of any element that was not given with coordinates.");
		try {
			// Events given by zone and element are resolved to screen points only now, from the
			// current screen, and not when they were added.
			List actions = multiGesture.resolveEvents(this::getElementCenterFromLastDump);
			String name = multiGesture.getName();
			// The gesture is cleared before it is performed, so a failure inside performGesture
			// still discards it and a new start is required. If resolveEvents throws, the gesture
			// stays open.
			multiGesture = null; // after it was performed, nullify the gesture - new one should be started.
			getUiHandler().performGesture(actions);
			setCommandLogLine(getSt(), "Perform gesture: " + name);
			getSt().setStatus(true);
		} catch (Throwable e) {
			errorMessage = "Error encountered while building gesture" +
					(null != e.getMessage() ? (" : " + e.getMessage()) : "");
			log.error(errorMessage, e);
			setCommandLogLine(getSt(), "Failed to perform gesture. " + errorMessage);
			getSt().setErrorMessage(errorMessage);
			getSt().setException(e);
			getSt().setStatus(false);
			return buildExceptionResponse(e, errorMessage);
		}

		return buildResponse(1 | Controller.CHANGE_SCREEN_OPERATION | 4);
	}

	/**
	 * Returns the anchor of the element found. When nothing is found it throws, and
	 * performMultiGesture catches that and reports the gesture as failed.
	 */
	private Point getElementCenterFromLastDump(String zoneName, String elementName, int timeout) {
		ImageRegion r = this.waitForElementInt(zoneName, elementName, timeout, 1000,
				this.getWindow(), this.checkZoneAndElement(zoneName, elementName),
				8, null, this.textColor,
				null, CodeLoc.CL0017);
		if (null == r) {
			final String errorMessage = "Unable to find element " + elementName + " from zone " + zoneName;
			log.error(errorMessage);
			throw new ElementNotFoundException(errorMessage);
		}
		return r.getAnchor();
	}

	@Override
	public Map<String, ?> multiTouchDown(final String zone, final String element, final int timeout, final int contactID) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		setCommandLogLine(getSt(), "Add touch down with finger " + contactID + ", on element " + element + ", in zone " + zone);
		executeAndSetStatus(
				() -> multiGesture.addEvent(new ZoneEvent(zone, element, timeout, contactID, TouchAction.TOUCH_DOWN))
		);
		return buildResponse(0);
	}

	@Override
	public Map<String, ?> multiTouchDownCoordinate(final int x, final int y, final int contactID) {
		checkStop();

		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}

		// The point is checked exactly as given, without the appX/appY shift that
		// touchMoveCoordinate applies.
		if (!isPointOnScreenDimension(x, y)) {
			final String errorMessage = "The screen dimension doesn't contain the X, Y point";
			log.error(errorMessage);
			return buildExceptionResponse(
					null,
					errorMessage
			);
		}

		setCommandLogLine(getSt(), "Add touch down with finger " + contactID + ", on x: " + x + ", y:" + y);

		executeAndSetStatus(
				() -> multiGesture.addEvent(new PointEvent(x, y, contactID, TouchAction.TOUCH_DOWN))
		);
		return buildResponse(0);
	}

	@Override
	public Map<String, ?> multiTouchMove(final String zone, final String element, final int timeout, final int contactID) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		setCommandLogLine(getSt(), "Add touch move with finger " + contactID + ", on element " + element + ", in zone " + zone);
		executeAndSetStatus(() -> multiGesture.addEvent(new ZoneEvent(zone, element, timeout, contactID, TouchAction.TOUCH_MOVE)));
		return buildResponse(0);
	}

	@Override
	public Map<String, ?> multiTouchMoveCoordinate(final int x, final int y, final int contactID) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		setCommandLogLine(getSt(), "Add touch move with finger " + contactID + ", to x: " + x + ", y:" + y);
		executeAndSetStatus(() -> multiGesture.addEvent(new PointEvent(x, y, contactID, TouchAction.TOUCH_MOVE)));
		return buildResponse(0);
	}
	
	@Override
	public Map<String, ?> multiTouchUp(final int contactID) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		setCommandLogLine(getSt(), "Add touch up with finger " + contactID);

		executeAndSetStatus(() -> multiGesture.addEvent(new CoordinateIndependentEvent(contactID, TouchAction.TOUCH_UP)));
		return buildResponse(0);
	}

	@Override
	public Map<String, ?> multiClick(String zone, String element, int timeout, int contactID) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		setCommandLogLine(getSt(), "Add click with finger " + contactID + ", on element " + element + ", in zone " + zone);
		executeAndSetStatus(
				() -> multiGesture.addEvent(new ZoneEvent(zone, element, timeout, contactID, TouchAction.CLICK))
		);
		return buildResponse(0);
	}

	@Override
	public Map<String, ?> multiClickOffset(String zone, String element, int timeout, int offsetX, int offsetY, int contactID) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		setCommandLogLine(getSt(), "Add click with finger " + contactID + "in offset x: " + offsetX + ", y: " + offsetY + " , on element " + element + ", in zone " + zone);
		executeAndSetStatus(
				() -> multiGesture.addEvent(new OffsetZoneEvent(zone, element, timeout, offsetX, offsetY, contactID, TouchAction.CLICK))
		);
		return buildResponse(0);
	}

	@Override
	public Map<String, ?> multiClickCoordinate(final int x, final int y, final int contactID) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		if (!isPointOnScreenDimension(x, y)) {
			final String errorMessage = "The screen dimension doesn't contain the X, Y point";
			log.error(errorMessage);
			return buildExceptionResponse(
					null,
					errorMessage
			);
		}
		setCommandLogLine(getSt(), "Add click with finger " + contactID + ", to x: " + x + ", y:" + y);
		executeAndSetStatus(
				() -> multiGesture.addEvent(new PointEvent(x, y, contactID, TouchAction.CLICK))
		);
		return buildResponse(0);
	}

	/**
	 * Rectangle.contains leaves out the far right and bottom edges. With a width of 1080 and
	 * origin 0, x = 1079 passes and x = 1080 fails.
	 */
	private boolean isPointOnScreenDimension(int x, int y) {
		Point screenPoint = new Point(x, y);
		Rectangle screenDimension = new Rectangle(getUiHandler().getScreenDimension());
		if (!screenDimension.contains(screenPoint)) {
			return false;
		}
		return true;
	}

	/**
	 * Perform a swipe on the screen from offset distance from the edge in given
	 * direction, for given time.
	 * @param direction- Directions available: {Up, Down, Left, Right, Inside}.
	 * 			- If direction is Inside, an error response is returned.
	 * @param offset- Distance from the edge of the screen from which to start the swipe.
	 * @param time- Duration of the swipe in milliseconds.
	 * @param contactId- Finger ID.
	 */
	public Map<String, ?> multiSwipe(String direction, int offset, int time, int contactId) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		try {
			// An unknown direction string throws here and is reported by the catch below. Inside
			// is parsed fine but rejected explicitly.
			Direction directionEnum = Direction.valueOfIgnoringCaseOrThrow(direction);
			if (Direction.Inside.equals(directionEnum)) {
				final String errorMessage = "Unsupported direction for swupe - " + direction;
				log.error(errorMessage);
				getSt().setStatus(false);
				return buildExceptionResponse(
						new InternalException(null, errorMessage, InternalException.USER_INPUT_ERROR),
						errorMessage
				);
			}
		} catch (Exception e) {
			final String errorMessage = "Unsupported direction for swipe. Should be one of: Up, Down, Left, Right.";
			log.error(errorMessage);
			getSt().setStatus(false);
			getSt().setErrorMessage(errorMessage);
			return buildExceptionResponse(
					e,
					errorMessage
			);
		}
		// Zero is accepted for both offset and time; only negative values are rejected.
		if (offset < 0 || time < 0) {
			final String errorMessage = "Offset and swipe time must no be negative.";
			log.error(errorMessage);
			getSt().setStatus(false);
			getSt().setErrorMessage(errorMessage);
			return buildExceptionResponse(
					new IllegalArgumentException(errorMessage),
					errorMessage
			);
		}

		final String msgLog = "Add swipe with finger " + contactId + " from offset " + offset + ", in direction: "
				+ direction + ", for " + time + "ms.";
		log.debug(msgLog);
		setCommandLogLine(getSt(), msgLog);

		// An empty result throws InternalException, which is not caught in this method and
		// propagates to the caller.
		FiniteLine line = getLineAcrossScreenByDirection(direction, getWindow(), offset)
				.orElseThrow(() -> new InternalException(
						null,
						"Failed to prepare swipe operation.",
						InternalException.UNKNOWN
					)
				);

		// The swipe is added directly to the sequence, so the status is set here rather than
		// through executeAndSetStatus.
		multiGesture.addSwipe(time, contactId, line);
		getSt().setStatus(true);

		return buildResponse(0);
	}

	@Override
	public Map<String, ?> multiWait(final int time, final int contactID) {
		checkStop();
		if (null == multiGesture) {
			final String errorMessage = "Gesture must be started before adding events";
			log.error(errorMessage);
			getSt().setStatus(false);

			return buildExceptionResponse(
					new GestureNotStartedException(),
					errorMessage
			);
		}
		setCommandLogLine(getSt(), "Add wait of " + time + "ms for finger " + contactID);
		executeAndSetStatus(() -> multiGesture.addEvent(new WaitEvent(contactID, time)));
		return buildResponse(0);
	}
	
	/**
	 * Counts the elements matching inZone/inElement that lie inside the region found for
	 * zone/element. Any failure returns 0.
	 */
	private int getElementCountForInCmd(String zone, String element, String inZone, String inElement,
			String region, int offsetX, int offsetY, int timeout) {
		int result = 0;
		// Auto scroll is turned off only during the lookup of the outer element. It is restored on
		// success and again in the catch, so a failed lookup cannot leave it disabled.
		final boolean oldAutoScroll = this.webAutoScroll;
		try {
			this.checkStop();
			final LocatorType lt = this.checkZoneAndElement(zone, element);
			this.webAutoScroll = false;
			this.getSt().setElementLocation(this.waitForElementInt(zone, element, timeout, 10, this.getWindow(), lt,
					0, null, this.textColor, null, CodeLoc.CL0018));
			this.webAutoScroll = oldAutoScroll;
			if (this.getSt().getElementLocation() == null) {
				throw new Exception("Element was not found");
			}
			this.calcPosition1(region, offsetX, offsetY, 0, 0, false);
			final LocatorType lt2 = this.checkZoneAndElement(inZone, inElement);
			DeviceControl uiHandler = this.getUiHandler();
			// COMPOSE locators are not counted and always give 0.
			if (lt2 == LocatorType.COMPOSE) {
				return result;
			} else if (lt2 == LocatorType.OCR) {
				final boolean active = this.winActiveWait(this.getSt());
				this.getSt().setScreenshotOnce(this.getScreen(false));
				if (!active || !LicenseUtils.getLicenseHolder().isOcrLicensed()) {
					throw new Exception("Failed to operate OCR");
				}
				// The OCR count is the number of text matches returned for inElement.
				result = OcrHelper.getInstance().findText(inElement,
						this.getScreenInFullQuality(false).getImage(), this.getWindow(),
						this.ocrIgnoreKeySensitive, this.ocrZoom, this.ocrProcessAll,
						this.textColor != null, this.ocrTrainingPath, this.textColor, this.sensitivity,
						this.language, false,
						null, this.ignoreOcrRecommendation).length;
				return result;
			} else if (lt2 == LocatorType.NATIVE) {
				if ((inElement != null)
						&& ((inElement.startsWith("/") || inElement.toLowerCase().startsWith("xpath=")))) {
					if (inElement.toLowerCase().startsWith("xpath=")) {
						// Removes the six-character "xpath=" prefix, matched case-insensitively,
						// leaving the bare expression.
						inElement = inElement.substring(6);
					}
					UiNode root = uiHandler.getDump(CodeLoc.CL0123, new String[] { inElement });
					UiNode[] nodes = com.torlelin.image.xpath.ElementFinder.getInstance().evaluateXPath(inElement, root, false, true);
					// Only nodes whose visible bounds fall inside the step bounds are counted.
					return this.getElementsIn(nodes).size();
				} else {
					// Non-XPath native locators go straight to findElements. A null result counts
					// as 0, and only elements visible inside the step bounds are counted.
					final List<WebElement> elements = uiHandler.findElements(null, inElement);
					final List<WebElement> visibleNative = new ArrayList<WebElement>();
					if (elements != null) {
						for (WebElement e : elements) {
							final Rectangle rec = new Rectangle(e.getLocation().getX(), e.getLocation().getY(),
									e.getSize().getWidth(), e.getSize().getHeight());
							if (com.torlelin.image.xpath.ElementFinder.getInstance().isVisible(this.getSt().getBounds(), rec, false)) {
								visibleNative.add(e);
							}
						}
					}
					return visibleNative.size();
				}
			} else if (lt2 == LocatorType.WEB) {
				String what = "text";
				if ((inElement != null)
						&& ((inElement.startsWith("/") || inElement.toLowerCase().startsWith("xpath=")))) {
					if (inElement.toLowerCase().startsWith("xpath=")) {
						inElement = inElement.substring(6);
					}
					final WebDumpFetcher dumpNode = HybridWebElement.createWebDump(((Device) uiHandler), this.defaultWebView);
					DumpNode2 start = new DumpNode2(null, null);
					WebElementNode root = new WebElementNode(start, dumpNode, null);
					IosDumpNode.applyDeviceRectangle(root, ((Device) uiHandler).getDeviceRectangle());
					IosDumpNode.markTopFromRoot(root);
					UiNode[] nodes = com.torlelin.image.xpath.ElementFinder.getInstance().evaluateXPath(inElement, root, false, true);
					return this.getElementsIn(nodes).size();
				}
				String name = inElement;
				// The locator is split at the first '='. For example, "id=login" gives what "id"
				// and name "login", and "a=b=c" gives "a" and "b=c". Without '=', what stays
				// "text" and the whole string is the name.
				int pos = inElement.indexOf('=');
				if (pos >= 0) {
					what = inElement.substring(0, pos);
					name = inElement.substring(pos + 1);
				}
				// The dump is created before counting, and its return value is not used here.
				HybridWebElement.createWebDump(((Device) uiHandler), this.defaultWebView);
				// Web elements are counted only within the rectangle of the outer element found
				// earlier.
				final Rectangle rec = new Rectangle(this.getSt().getElementLocation().getLocation().x,
						this.getSt().getElementLocation().getLocation().y,
						this.getSt().getElementLocation().getWidth(),
						this.getSt().getElementLocation().getHeight());
				return uiHandler.countWebElements(this.defaultWebView, 0, what, name, rec);
			} else if (lt2 == LocatorType.COMPLEX) {
				DeviceType t = uiHandler.getDeviceType();
				ImageElement elem = this.zoneController.findElement(inZone,
						inElement);
				if ((elem != null) && (elem.isNativeEnabled(t))) {
					if (elem.getNativeLocator(t) != null) {
						try {
							// Failures of this native wait are ignored, and the count below runs
							// either way.
							this.waitForElementInt(LocatorType.NATIVE.name(), elem.getNativeLocator(t), 0, 2000,
									this.getWindow(), LocatorType.NATIVE, 1, null, this.textColor, null, CodeLoc.CL0019);
						} catch (Throwable t2) {
						}
					}
				}
				final ImageIdentifier identifier = new ImageIdentifier();
				final SearchOutcome result2 = identifier.identify(this.zoneController, uiHandler,
						inZone, inElement, this.getScreen(false).getImage(),
						this.getSt().getBounds(), 0, true, 0L, false, true,
						this.language, false, null, this.project, this.defaultWebView, this);
				// The largest of the visual, native and web counts wins. For example, -1, 2 and -1
				// give 2. Only when all three are -1 is the result mapped to 0.
				result = Math.max(Math.max(result2.visualCount, result2.nativeCount), result2.webCount);
				if (result == -1) {
					result = 0;
				}
				return result;
			} else {
				final boolean active = this.winActiveWait(this.getSt());
				this.getSt().setScreenshotOnce(this.getScreen(false));
				if (!active) {
					throw new Exception("Failed to init device");
				}
				// The default branch counts image matches for inZone/inElement in the current
				// screenshot within the step bounds.
				result = this.zoneController.countElements(this.getScreen(false).getImage(), inElement, inZone,
						this.getSt().getBounds());
				return result;
			}
		} catch (Exception e2) {
			// Any failure, including a missing outer element, ends up here and returns the current
			// result, which is 0 on every path that can reach this point.
			this.webAutoScroll = oldAutoScroll;
			return result;
		}
	}


	/**
	 * Keeps only the nodes whose visible bounds are visible within the step bounds. A null array
	 * gives an empty list.
	 */
	private List<UiNode> getElementsIn(UiNode nodes[]) {
		List<UiNode> visibleNodes = new ArrayList<UiNode>();
		if (nodes != null) {
			for (UiNode n : nodes) {
				final Rectangle rec = new Rectangle(n.getVisibleBounds().x, n.getVisibleBounds().y,
						n.getVisibleBounds().width, n.getVisibleBounds().height);
				if (com.torlelin.image.xpath.ElementFinder.getInstance().isVisible(this.getSt().getBounds(), rec, false)) {
					visibleNodes.add(n);
				}
			}
		}
		return visibleNodes;
	}
}
