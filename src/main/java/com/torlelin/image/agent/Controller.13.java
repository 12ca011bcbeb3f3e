package com.torlelin.image.agent;

import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.AdbDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceCategory;
import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceControl;
import com.torlelin.image.ImageSearchService;
import com.torlelin.image.LocatorType;
import com.torlelin.image.network.NetworkConditions;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.utils.ThreadUtils;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;
import org.apache.log4j.Logger;

public class Controller implements ControllerInterface, ElementWaiter {

	/**
	 * The bit is set only when posting images in the report is enabled. It is read once, when the
	 * class loads.
	 */
	private static final int CHANGE_SCREEN_OPERATION = (ProjectModel.getInstance().isPostImagesInReportEnabled() ? 1 : 0) << 1;
	private static final int SCROLL_TO_FIND_OPERATION = (ProjectModel.getInstance().isPostImagesInReportEnabled() ? 1
			: 0) << 5;
	private static final Logger log = Logger.getLogger(Controller.class.getName());
	private int keySendDelay = -1;
	private int keyToKeyDelay = -1;
	private int defaultClickDownTime = 100;
	private ImageSearchService zoneController;
	private int appWidth = -1;
	private int appHeight = -1;
	private int currentWindowId = -1;
	private Integer opsTimeout = 10000;
	private int sensitivity = 0;
	private String ocrTrainingPath = null;
	private String textColor = null;
	String textColor2 = null;

	@Override
	public Map<String, ?> flick(String d, int distance) {
		checkStop();
		setCommandLogLine(getSt(), "Flick '" + d + "'");
		Map<String, ?> map = null;
		try {
			Rectangle win = getWindow();
			boolean res = winActiveWait(getSt());
			getSt().setScreenshotOnce(getScreen(true));

			if (res) {
				Rectangle fixedWinSize = getWindow();
				// Clip the window to the fixed window size before the start point is chosen. A
				// negative x or y is moved to 0 and the width or height is reduced by the same
				// amount.
				if (win.x < 0) {
					int shift = win.x;
					win.x = 0;
					win.width = win.width - shift;
				}
				if (win.y < 0) {
					int shift = win.y;
					win.y = 0;
					win.height = win.height - shift;
				}
				if (win.x + win.width > fixedWinSize.width) {
					int shift = win.x + win.width - fixedWinSize.width;
					win.width = win.width - shift;
				}
				if (win.y + win.height > fixedWinSize.height) {
					int shift = win.y + win.height - fixedWinSize.height;
					win.height = win.height - shift;
				}
				getSt().setStatus(true);
				int x = 0;
				int y = 0;
				int x2 = 0;
				int y2 = 0;
				// The direction names the side the flick starts from, and the flick then travels
				// the other way. For example, "right" with a width of 800 and a distance of 50
				// starts at x = 749 and flicks left.
				if ("right".equalsIgnoreCase(d)) {
					x = win.width - 1 - distance;
					y = win.height / 2;
					d = "left";
				} else if ("left".equalsIgnoreCase(d)) {
					x = distance;
					y = win.height / 2;
					d = "right";
				} else if ("up".equalsIgnoreCase(d)) {
					x = win.width / 2;
					y = distance;
					d = "down";
				} else if ("down".equalsIgnoreCase(d)) {
					x = win.width / 2;
					y = win.height - 1 - distance;
					d = "up";
				} else {
					winActiveWait(getSt());
					getUiHandler().sendText(d, getAppTitle(),
							currentWindowId, true, keySendDelay, keyToKeyDelay);
					return buildResponse(1 | CHANGE_SCREEN_OPERATION | 1 << 2);
				}
				flickOperation(win, x, y, d);
			}
		} catch (Throwable e) {
			map = buildExceptionResponse(e, "Failed to flick '" + d + "'");
		}
		if (map != null) {
			return map;
		}
		return buildResponse(1 | CHANGE_SCREEN_OPERATION | 1 << 2);
	}

	public Map<String, ?> flickCoordinate(int x, int y, String d) {
		checkStop();
		setCommandLogLine(getSt(), "Flick '" + d + "' from (" + x + ", " + y + ")");
		Map<String, ?> map = null;
		try {
			Rectangle win = getWindow();
			boolean res = winActiveWait(getSt());
			if (res) {
				getSt().setStatus(true);
				flickOperation(win, x, y, d);
			}
		} catch (Throwable e) {
			map = buildExceptionResponse(e, "Failed to flick from point " + x + ", " + y);
		}
		if (map != null) {
			return map;
		}
		return buildResponse(1 | CHANGE_SCREEN_OPERATION | 1 << 2);
	}

	public Map<String, ?> flickElement(String zone, String ob, int index, String d) {
		checkStop();
		Map<String, ?> map = null;
		try {
			ob = modifyElementNameIfNeeded(ob);
			setCommandLogLine(getSt(), "Flick element" + zone + ":" + ob + "[" + index + "], direction: '" + d + "'");

			LocatorType type = checkZoneAndElement(zone, ob);
			Rectangle win = getWindow();
			boolean res = winActiveWait(getSt());
			if (res) {
				String ZONE = checkEmptyZoneName(zone);

				getSt().setElementLocation(waitForElementInt(ZONE, ob, index,
						opsTimeout, getWindow(), type, 0, null, textColor, null, CodeLoc.CL0056));
				getSt().setStatus(true);
				if (getSt().getElementLocation() == null) {
					getSt().setElementLocation(zoneController.getZoneLocation(ZONE,
							getWindow()));
					getSt().setStatus(false);
					buildElementNotIdentifiedErrorMessage(ob);
				} else {
					flickOperation(win, getSt().getElementLocation().getLocation().x
							+ getSt().getElementLocation().getWidth() / 2, getSt()
							.getElementLocation().getLocation().y + getSt()
							.getElementLocation().getHeight() / 2, d);
				}
			}
		} catch (Throwable e) {
			map = buildExceptionResponse(e, "Failed to flick element '" + ob + "'", 5);
		}
		if (map != null) {
			return map;
		}
		return buildResponse(1 | CHANGE_SCREEN_OPERATION | 1 << 2);
	}

	private void flickOperation(Rectangle win, int x, int y, String d) {
		// Only the right and bottom edges are checked against width and height, so a point equal
		// to win.width is still accepted. Points are taken as coordinates inside the window.
		if ((x > win.width) || (y > win.height) || (x < win.x) || (y < win.y)) {
			getSt().setStatus(false);
			buildErrorMessage("Cannot flick from point x: " + x + " y: " + y + ". Outside screen limits.");
			return;
		}
		int x2 = 0;
		int y2 = 0;

		// The end point stays 10 pixels in from the edge it moves toward, and the other axis does
		// not change.
		if ("right".equalsIgnoreCase(d)) {
			x2 = win.width - 10;
			y2 = y;
		} else if ("left".equalsIgnoreCase(d)) {
			x2 = 10;
			y2 = y;
		} else if ("up".equalsIgnoreCase(d)) {
			x2 = x;
			y2 = 10;
		} else if ("down".equalsIgnoreCase(d)) {
			x2 = x;
			y2 = win.height - 10;
		} else {
			// An unknown direction throws here, which is unlike flick(). The caller's catch turns
			// this into an exception response.
			throw new InternalException(null, "unrecognized direction", InternalException.USER_INPUT_ERROR);
		}
		getSt().setClickPoint(new Point(x, y));
		getSt().setSecondPoint(new Point(x2, y2));

		DeviceControl ui = getUiHandler();
		ui.displayTmpArrow(getSt().getClickPoint(), getSt().getSecondPoint(), false, false);

		ui.flick(x, y, x2, y2, 5);
	}

	public Map<String, ?> swipeWhileNotFound(String d, int o, String z, String e, int dl, int r, boolean c) {
		return swipeWhileNotFound(d, o, 1000, z, e, dl, r, c);
	}

	public Map<String, ?> swipeWhileNotFound(String d, int o, int t, String z, String e, int dl, int r, boolean c) {
		return swipeWhileNotFound(d, o, t, z, e, 0, dl, r, c);
	}

	@Override
	public Map<String, ?> swipeWhileNotFound(String d, int o, int t, String z, String e, int index, int dl, int r,
											 boolean c) {
		checkStop();
		log.debug("swipeWhileNotFound: d=" + d + ", o=" + o + ", t=" + t + ", z=" + z + ", e=" + e + ", dl="
				+ dl + ", r=" + r + ", c=" + c);
		String z2 = null;
		String e2 = null;
		// A direction in the form "dir:element" names a NATIVE container element to swipe inside.
		// The part before the colon is the direction that is used.
		int i = d.indexOf(':');
		if (i >= 0) {
			e2 = d.substring(i + 1);
			z2 = "NATIVE";
			d = d.substring(0, i);
		}
		return swipeWhileNotFoundInt(z2, e2, d, o, t, z, e, index, dl, r, c, new ExtractPropertiesPopupListener(this),
				CodeLoc.CL0053);
	}

	public Map<String, ?> elementSwipeWhileNotFound(String z1, String e1, String d, int o, int t, String z, String e,
													int index, int dl, int r, boolean c) {
		checkStop();
		log.debug("elementSwipeWhileNotFound: cz=" + z1 + "ce" + e1 + "d=" + d + ", o=" + o + ", t=" + t
				+ ", z=" + z + ", e=" + e + ", dl=" + dl + ", r=" + r + ", c=" + c);
		// A drag start delay of zero or less is raised to 1 for the duration of the search and
		// then restored. It is not restored if swipeWhileNotFoundInt throws.
		int ddby = getDragStartDelay();

		if (ddby <= 0) {
			setDragStartDelay(1);
		}

		Map<String, ?> m = swipeWhileNotFoundInt(z1, e1, d, o, t, z, e, index, dl, r, c, new ExtractPopupListener(this),
				CodeLoc.CL0052);
		if (ddby <= 0) {
			setDragStartDelay(ddby);
		}
		return m;
	}

	private Map<String, ?> swipeWhileNotFoundInt(String z1, String e1, String d, int o, int t, String z,
												 String e, int index, int dl, int r, boolean c, NonInstrumentedDumpListener listener, CodeLoc loc) {
		Map<String, ?> map = null;
		try {
			e = modifyElementNameIfNeeded(e);
			setCommandLogLine(getSt(), "Swipe to find " + e);

			getSt().setFound(false);

			LocatorType type = checkZoneAndElement(z, e);
			Rectangle win = getWindow();
			// When a container is given, its bounds replace the window as the area that is
			// searched and swiped. If the container is missing, the search fails at once.
			if (e1 != null) {
				LocatorType type1 = checkZoneAndElement(z1, e1);
				getSt().setElementLocation(waitForElementInt(z1, e1, 0,
						opsTimeout, win, type1, 0, null, null, null, loc.minor(0)));
				if (getSt().getElementLocation() == null) {
					throw new InternalException(null, "Failed to identify container: " + z1 + ':' + e1,
							InternalException.ELEMENT_IDENTIFICATION);
				}
				win = new Rectangle(getSt().getElementLocation().getLocation().x, getSt().getElementLocation().getLocation().y,
						getSt().getElementLocation().getWidth(), getSt().getElementLocation().getHeight());
			}
			boolean watchElementToSidePerformed = false;
			DeviceControl dc = getUiHandler();
			// There are r + 1 lookups and at most r swipes. No swipe follows the last lookup that
			// fails.
			for (int i = 0; i <= r; i++) {

				checkStop();
				if (listener.findElement(z, e, index, win, loc.minor(1))) {
					getSt().setFound(true);
					// On a watch, the first hit may first drag the element to the list center. The
					// next iteration then finds it again at its new position before acting.
					if (((Device) dc).getDeviceInfo().getCategory() != DeviceCategory.WATCH
							|| watchElementToSidePerformed || !swipeWatchElementToCenter()) {
						if (c) {
							boolean nclick = false;
							boolean rclick = false;
							// The prefixes "nclick:" and "rclick:" are 7 characters long. They are
							// stripped before the name is looked up again.
							if (e != null && e.toLowerCase().startsWith("nclick:")) {
								nclick = true;
								e = e.substring(7);
								log.debug("Will use nclick");
							} else if (e != null && e.toLowerCase().startsWith("rclick:")) {
								rclick = true;
								e = e.substring(7);
								log.debug("Will use rclick");
							}
							boolean dontWarmUp = true;
							if (nclick && type.equals(LocatorType.WEB)) {
								dontWarmUp = false;
							}

							// Non-native elements are located again with a timeout of zero after a
							// short pause, because the swipe may still have been moving them. The
							// old location is kept if this lookup fails.
							if (type != LocatorType.NATIVE) {
								ThreadUtils.sleep(100);
								com.torlelin.image.ElementLocation tmpE = waitForElementInt(z, e,
										index, 0, getWindow(), type, dontWarmUp ? 0 : 2, null, textColor, null,
										loc.minor(2));
								if (tmpE != null) {
									getSt().setElementLocation(tmpE);
								} else {
									log.debug("After wait element disapear");
								}
							}

							// Bring the anchor inside [0, appWidth) x [0, appHeight) before
							// clicking. If appWidth is still -1 the upper bound check makes x
							// equal -2, so the app size must be set before this runs.
							if (getSt().getElementLocation().getAnchor().x < 0) {
								log.debug("Change x=0");
								getSt().getElementLocation().getAnchor().x = 0;
							}
							int windowWidth = appWidth;
							int windowHeight = appHeight;
							if (getSt().getElementLocation().getAnchor().x >= windowWidth) {
								getSt().getElementLocation().getAnchor().x = windowWidth - 1;
								log.debug("Change x=" + getSt().getElementLocation().getAnchor().x);
							}
							if (getSt().getElementLocation().getAnchor().y < 0) {
								log.debug("Change y=0");
								getSt().getElementLocation().getAnchor().y = 0;
							}
							if (getSt().getElementLocation().getAnchor().y >= windowHeight) {
								getSt().getElementLocation().getAnchor().y = windowHeight - 1;
								log.debug("Change y=" + getSt().getElementLocation().getAnchor().y);
							}
							if (type == LocatorType.WEB && dc.forceNativeWebClick()) {
								nclick = true;
							}
							// A right click always goes through internalClick. An element-level
							// click needs a matched element.
							if ((dc.supportsElementClick() || nclick) && (getSt().getElementLocation().getElement() != null) && (!rclick)) {
								getSt().getElementLocation().getElement().click();
							} else {
								internalClick(false, rclick, 0, 0, false, 1, defaultClickDownTime);
							}
						}
						getSt().setStatus(true);
						break;
					}
					// the element was moved to the center of the watch screen; look for it again before acting
					watchElementToSidePerformed = true;
				} else if (i < r) {
					swipeOperation(win, d, o, t);
					// The delay after a swipe only applies to ADB devices or non-native locators.
					if (dc instanceof AdbDevice || (type != LocatorType.NATIVE)) {
						ThreadUtils.sleep(dl);
					}
				}
			}
			setStatusTextFound(getSt());
		} catch (Throwable ex) {
			map = buildExceptionResponse(ex, "Error in element search '" + e + "'", 5);
		}
		if (map != null) {
			return map;
		}
		return buildResponse(1 | SCROLL_TO_FIND_OPERATION | 1 << 2);
	}

	private boolean swipeWatchElementToCenter() {
		DeviceControl dc = getUiHandler();
		if (((Device) dc).getDeviceInfo().getCategory() == DeviceCategory.WATCH) {
			boolean recyclerViewFound = false;
			UiNode parent = getSt().getSearchElement();
			// Walk up to the nearest RecyclerView ancestor. If none is found, parent ends at the
			// root and its center is used.
			while (!recyclerViewFound && parent.getParent() != null) {
				parent = parent.getParent();
				if ("android.support.v7.widget.RecyclerView".equals(parent.getPropertyValue("class"))) {
					recyclerViewFound = true;
					break;
				}
			}


			int centerY = (int) getSt().getSearchElement().getBounds().getCenterY();
			int screenHeight = dc.getScreenSize().height;

			// Clamp the center into the screen. A negative value becomes 1, not 0.
			if (centerY < 0) {
				centerY = 1;
			}
			if (centerY > screenHeight) {
				centerY = screenHeight - 1;
			}
			int listCenterX = (int) parent.getBounds().getCenterX();
			int listCenterY = (int) parent.getBounds().getCenterY();
			// Drag only when the element is more than 10 pixels off the list center vertically.
			// This keeps an element that is already centered from being dragged again.
			if (Math.abs(listCenterY - centerY) > 10) {
				dc.drag(getDragStartDelay(), listCenterX, centerY, listCenterX, listCenterY, 1500);
				ThreadUtils.sleep(2000);
				return true;
			}
		}
		return false;
	}

	public Map<String, ?> dragCoordinates(int x, int y, int x2, int y2) {
		return dragCoordinates(x, y, x2, y2, defaultClickDownTime);
	}

	@Override
	public Map<String, ?> dragCoordinates(int x, int y, int x2, int y2, int delay) {
		setCommandLogLine(getSt(), "Drag from: X1: " + x + ", Y1: " + y + ", to X2: " + x2 + ", Y2: " + y2);

		Map<String, ?> map = null;
		try {
			winActiveWait(getSt());
			getSt().setScreenshotOnce(getScreen(true));
			getSt().setStatus(true);
			getSt().setClickPoint(new Point(x, y));
			getSt().setSecondPoint(new Point(x2, y2));

			DeviceControl ui = getUiHandler();
			ui.displayTmpArrow(getSt().getClickPoint(), getSt().getSecondPoint(), false, false);

			ui.drag(getDragStartDelay(), x, y, x2, y2, delay);
		} catch (Throwable e1) {
			map = buildExceptionResponse(e1, "Failed to perform coordinate drag");
		}
		if (map != null) {
			return map;
		}
		return buildResponse(1 | CHANGE_SCREEN_OPERATION | 1 << 2);
	}

	public Map<String, ?> dragDrop(String z, String o, int oi, String o2, int oi2) {
		return dragDrop(z, o, oi, o2, oi2, defaultClickDownTime);
	}

	@Override
	public Map<String, ?> dragDrop(String z, String e, int oi, String e2, int oi2, int delay) {
		String ob = modifyElementNameIfNeeded(e);
		Map<String, ?> map = null;
		setCommandLogLine(getSt(), "Drag '" + ob + "' and drop it on '" + e2 + "'");
		try {
			LocatorType type = checkZoneAndElement(z, ob);
			LocatorType type2 = checkZoneAndElement(z, e2);
			boolean res = winActiveWait(getSt());
			if (res) {
				String ZONE = checkEmptyZoneName(z);
				getSt().setStatus(true);
				getSt().setElementLocation(waitForElementInt(ZONE, ob, oi,
						opsTimeout, getWindow(), type, 0, null, textColor, null, CodeLoc.CL0057));
				if (getSt().getElementLocation() == null) {
					getSt().setElementLocation(zoneController.getZoneLocation(ZONE,
							getWindow()));
					getSt().setStatus(false);
					buildElementNotIdentifiedErrorMessage(ob, ZONE);
				} else {
					com.torlelin.image.ElementLocation r = getSt()
							.getElementLocation();

					getSt().setElementLocation(waitForElementInt(ZONE, e2, oi2,
							opsTimeout, getWindow(), type2, 0, null, textColor2, null,
							CodeLoc.CL0058));

					if (getSt().getElementLocation() == null) {
						getSt().setElementLocation(zoneController.getZoneLocation(ZONE, getWindow()));
						getSt().setStatus(false);
						buildElementNotIdentifiedErrorMessage(e2, ZONE);
					} else {
						getSt().setClickPoint(new Point(r.getAnchor().x,
								r.getAnchor().y));
						getSt().setSecondPoint(new Point(getSt().getElementLocation().getAnchor().x,
								getSt().getElementLocation().getAnchor().y));

						DeviceControl ui = getUiHandler();
						ui.displayTmpArrow(getSt().getClickPoint(), getSt().getSecondPoint(), false, false);

						ui.drag(getDragStartDelay(), r.getAnchor().x, r.getAnchor().y, getSt().getElementLocation()
										.getAnchor().x, getSt().getElementLocation().getAnchor().y,
								delay);
					}
				}
			}
		} catch (Throwable e1) {
			map = buildExceptionResponse(e1, "Failed to drag: '" + ob + "' and drop it at '" + e2 + "'", 5);
		}
		if (map != null) {
			return map;
		}
		return buildResponse(1 | CHANGE_SCREEN_OPERATION | 1 << 2);
	}

	@Override
	public Map<String, ?> run(String str) {
		str = str.trim();
		setCommandLogLine(getSt(), "Run '" + str + "'");
		getSt().setStatus(true);
		try {
			checkStop();
			String fullPath = null;
			String argumentsStr = null;
			// A quoted path runs up to the closing quote, so it may contain spaces. With no
			// closing quote, the rest of the string is the path and there are no arguments.
			if (str.startsWith("\"")) {
				int i = str.indexOf('\"', 1);
				if (i < 0) {
					fullPath = str.substring(1);
				} else {
					fullPath = str.substring(1, i);
					argumentsStr = str.substring(i + 1).trim();
				}
			} else {
				// An unquoted path ends at the first space, and everything after that space is the
				// argument string.
				int i = str.indexOf(' ');
				if (i >= 0) {
					fullPath = str.substring(0, i).trim();
					argumentsStr = str.substring(i + 1);
				} else {
					fullPath = str;
				}
			}
			DeviceControl dc = getUiHandler();
			// Android devices run the process with the ops timeout. Other devices use runCommand
			// with no timeout.
			if (DeviceType.ANDROID.equals(dc.getDeviceType())) {
				String output = ((AbstractAndroidDevice) dc)
						.runProcess(fullPath, argumentsStr, opsTimeout);
				getSt().setText(output);
			} else {
				getSt().setText(dc.runCommand(fullPath, argumentsStr));
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error in running '" + str + "'");
		}
		return buildResponse(5);
	}

	@Override
	public Map<String, ?> setNetworkConditions(String profile) {
		return setNetworkConditions(profile, 0);
	}

	@Override
	public Map<String, ?> setNetworkConditions(String profile, int duration) {
		try {
			checkStop();
			String action = "";

			// A blank profile cancels the network conditions, and the duration is then ignored.
			if (NetworkConditions.isBlank(profile)) {
				action = String.format("Cancel network condition profile");
			} else {
				action = String.format("Set network condition profile to '%s' for a duration of %d milliseconds", profile, duration);
			}
			setCommandLogLine(getSt(), action);
			Device device = (Device) getUiHandler();
			NetworkConditions.getInstance().apply(device, profile, duration);
			getSt().setStatus(true);

			return buildResponse(5);
		} catch (Throwable e) {
			getSt().setStatus(false);
			getSt().setErrorMessage(e.getMessage());

			return buildExceptionResponse(null, e.getMessage());
		}
	}

	public Map<String, ?> isTextFound(String zone, String text, boolean ignoreCase) {
		setCommandLogLine(getSt(), "Check if the text: '" + text + "' is found in zone: " + zone + ", ignore case: " + ignoreCase);
		getText(zone);
		// Both the text and the result are lowercased only when the text read succeeded.
		if (ignoreCase && getSt().isStatus() && getSt().getText() != null) {
			text = text.toLowerCase();
			getSt().setText(getSt().getText().toLowerCase());
		}
		getSt().setFound((getSt().isStatus()) && (getSt().getText() != null) && (getSt().getText().contains(text)));

		return buildResponse(5);
	}

	public Map<String, ?> textFilter(String textColor, int sensitivity) {
		setCommandLogLine(getSt(), "Set OCR text filter to color: " + textColor + ", sensitivity: " + sensitivity);
		getSt().setStatus(true);
		Map<String, ?> response = buildResponse(4);
		// "a,b" sets separate colors for the first and second elements of a drag. Any other value
		// sets both to the same color.
		if (textColor != null && textColor.split(",").length == 2) {
			this.textColor = textColor.split(",")[0];
			this.textColor2 = textColor.split(",")[1];
		} else {
			textColor2 = this.textColor = textColor;
		}
		this.sensitivity = sensitivity;
		return response;
	}

	public Map<String, ?> setOcrTrainingFilePath(String path) {
		setCommandLogLine(getSt(), "Set OCR training file path to : " + path);
		getSt().setStatus(true);
		Map<String, ?> response = buildResponse(4);
		// An empty string or the literal "null" clears the path.
		if (path != null && !path.isEmpty() && !path.equals("null")) {
			ocrTrainingPath = path;
		} else
			ocrTrainingPath = null;
		return response;
	}

	public Map<String, ?> setInKeyDelay(int KeyDelay) {
		setCommandLogLine(getSt(), "Set the delay between key down and key up " + KeyDelay);
		getSt().setStatus(true);
		Map<String, ?> response = buildResponse(5);
		keySendDelay = KeyDelay;
		return response;
	}
}
